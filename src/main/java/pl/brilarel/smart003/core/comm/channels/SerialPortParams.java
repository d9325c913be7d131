/*
 * Parses a channel params string such as "COM3 9600,8,N,1" into a port descriptor, baud rate, data
 * bits and jSerialComm parity and stop-bit constants. Any input that does not fit throws an
 * Exception with the same message.
 */
package pl.brilarel.smart003.core.comm.channels;

import com.fazecast.jSerialComm.SerialPort;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SerialPortParams {
    public final static String INVALID_PORT_PARAMS_STRING = "Invalid port params string";
    private String desc;
    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;

    public SerialPortParams(String params) throws Exception{
        // The descriptor is everything before the last whitespace that is followed by the numeric
        // settings, so it may itself contain spaces; find rather than matches lets extra text
        // follow. The stop-bit group also admits forms like "3" or "12", which the switch below
        // rejects.
        Pattern pattern = Pattern.compile("(.+)\\s(\\d+),(\\d),([E,M,N,O,S]),(\\d\\.?\\d?)");
        Matcher matcher = pattern.matcher(params);
        // The pattern fixes groupCount at 5, so only find decides this test.
        if(matcher.find()==false || matcher.groupCount()!=5) {
            throw new Exception(INVALID_PORT_PARAMS_STRING);
        }
        try {
            desc = matcher.group(1);
            // A baud rate too large for an int throws NumberFormatException, which is mapped below
            // to the same message.
            baudRate = Integer.parseInt(matcher.group(2));
            dataBits = Integer.parseInt(matcher.group(3));

            switch (matcher.group(4)) {
                case "E":
                    parity = SerialPort.EVEN_PARITY;
                    break;
                case "M":
                    parity = SerialPort.MARK_PARITY;
                    break;
                case "N":
                    parity = SerialPort.NO_PARITY;
                    break;
                case "O":
                    parity = SerialPort.ODD_PARITY;
                    break;
                case "S":
                    parity = SerialPort.SPACE_PARITY;
                    break;
                default:
                    throw new Exception(INVALID_PORT_PARAMS_STRING);
            }

            // E.g. "1.5" maps to one-and-a-half stop bits, and "1.0" is rejected.
            switch (matcher.group(5)) {
                case "1":
                    stopBits = SerialPort.ONE_STOP_BIT;
                    break;
                case "1.5":
                    stopBits = SerialPort.ONE_POINT_FIVE_STOP_BITS;
                    break;
                case "2":
                    stopBits = SerialPort.TWO_STOP_BITS;
                    break;
                default:
                    throw new Exception(INVALID_PORT_PARAMS_STRING);
            }
        } catch (NumberFormatException e) {
            throw new Exception(INVALID_PORT_PARAMS_STRING);
        }
    }

    public String getDesc() {
        return desc;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }
}
