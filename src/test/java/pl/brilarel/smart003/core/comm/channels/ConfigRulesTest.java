/*
 * Checks that SmartCommSystem builds a device only from a valid channels config, and how
 * SerialPortParams parses "port baud,data,parity,stop" and rejects bad strings.
 */
package pl.brilarel.smart003.core.comm.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fazecast.jSerialComm.SerialPort;

import org.junit.Test;

import java.io.StringReader;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.devices.Zot6Device;

public class ConfigRulesTest {

    /**
     * Builds a config of one channel holding one device from the four given attribute values.
     */
    static SmartCommSystem build(String channelType, String params, String devType, String protocol) {
        return new SmartCommSystem(new StringReader(String.format("<channels><channel type=\"%s\" params=\"%s\">"
                + "<zot_device type=\"%s\" protocol=\"%s\"/></channel></channels>", channelType, params, devType, protocol)));
    }

    @Test
    public void configErrorsBuildNoDevice() {
        // A valid serial config builds one Zot6Device. An unknown channel type, device type 5,
        // protocol "ascii", params without frame settings, or a root other than channels each
        // build no device and throw nothing.
        assertEquals(1, build("serial", "COM1 9600,8,N,1", "6", "modbus").getDevices().size());
        assertTrue(build("serial", "COM1 9600,8,N,1", "6", "modbus").getDevices().get(0) instanceof Zot6Device);
        assertEquals(0, build("usb", "COM1 9600,8,N,1", "7", "modbus").getDevices().size());
        assertEquals(0, build("serial", "COM1 9600,8,N,1", "5", "modbus").getDevices().size());
        assertEquals(0, build("serial", "COM1 9600,8,N,1", "7", "ascii").getDevices().size());
        assertEquals(0, build("serial", "COM1 9600", "7", "modbus").getDevices().size());
        assertEquals(0, new SmartCommSystem(new StringReader("<devices/>")).getDevices().size());
    }

    @Test
    public void serialParamsParse() throws Exception {
        SerialPortParams p = new SerialPortParams("/dev/tty USB0 19200,7,E,1.5");
        // The port description keeps its space; in the example, the frame settings are what
        // follows the last space.
        assertEquals("/dev/tty USB0", p.getDesc());
        assertEquals(19200, p.getBaudRate());
        assertEquals(7, p.getDataBits());
        assertEquals(SerialPort.EVEN_PARITY, p.getParity());
        // "E" maps to even parity and "1.5" to one and a half stop bits.
        assertEquals(SerialPort.ONE_POINT_FIVE_STOP_BITS, p.getStopBits());
        assertEquals(SerialPort.ODD_PARITY, new SerialPortParams("COM1 9600,8,O,2").getParity());
        // Stop bits 3, parity X, no port name, and an empty field must each throw with
        // INVALID_PORT_PARAMS_STRING as the message.
        for (String bad : new String[] {"COM1 9600,8,N,3", "COM1 9600,8,X,1", "9600,8,N,1", "COM1 9600,8,,,1"}) {
            try {
                new SerialPortParams(bad);
                fail(bad);
            } catch (Exception e) {
                assertEquals(SerialPortParams.INVALID_PORT_PARAMS_STRING, e.getMessage());
            }
        }
    }
}
