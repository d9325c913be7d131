/*
 * Serial-port channel that exposes the jSerialComm port as input and output streams for
 * StrmChannel's polling loop; its prototype is the one registered under "serial". Each open looks
 * up the port by the parsed descriptor, applies the line settings and opens it, without setting
 * read timeouts. Each close releases the port and clears the field, so onIsOpen reports closed
 * until the next open.
 */
package pl.brilarel.smart003.core.comm.channels;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

import pl.brilarel.smart003.core.comm.SmartCommSystem;

public class SerialStrmChannel extends StrmChannel {

    SerialPortParams portParams;
    private SerialPort port;

    /**
     * Prototype for the registry, holding no system or params; construct builds the configured
     * instances.
     */
    public SerialStrmChannel() {
        super(null);
    }

    public SerialStrmChannel(SmartCommSystem smartCommSystem, String params) throws Exception {
        super(smartCommSystem);
        portParams = new SerialPortParams(params);
    }

    /**
     * Valid only between onOpen and onClose, since the port field is null outside that span.
     */
    @Override
    protected InputStream getInputStream() {
        return port.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    @Override
    protected Channel construct(SmartCommSystem system, String params) throws Exception {
        return new SerialStrmChannel(system, params);
    }

    @Override
    protected void onStart() throws Exception {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onOpen() throws Exception {
        port = SerialPort.getCommPort(portParams.getDesc());
        port.setComPortParameters(portParams.getBaudRate(), portParams.getDataBits(), portParams.getStopBits(), portParams.getParity());

        System.out.println(port.getDescriptivePortName());
        if(!port.openPort()) {
            throw new Exception("Cannot open port");
        } else System.out.println("strm open");

        // After a successful openPort, this second check also requires the library to report the
        // port as open.
        if(port == null || !port.isOpen()) {
            throw new  Exception("Cannot open port");
        }
    }

    @Override
    protected void onClose() {
        if(port != null) {
            port.closePort();
            port = null;
            System.out.println("strm closed");
        }
    }

    @Override
    protected boolean onIsOpen() {
        return port!=null && port.isOpen();
    }
}
