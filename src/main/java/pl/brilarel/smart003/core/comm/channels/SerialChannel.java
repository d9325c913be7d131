/*
 * Serial-port channel that reads from the port directly with jSerialComm. Each open looks up the
 * port named in the parsed params, applies the line settings, opens it and sets semi-blocking
 * reads with a 250 ms timeout. messageLoop then passes each non-empty read to the first device
 * until the channel goes inactive. Writes go straight to the port on the caller's thread. The
 * default registry lists only SerialStrmChannel, so this class is used only if added with
 * addChannel.
 */
package pl.brilarel.smart003.core.comm.channels;

import com.fazecast.jSerialComm.SerialPort;

import pl.brilarel.smart003.core.comm.SmartCommSystem;

public class SerialChannel extends Channel {

    SerialPortParams portParams;
    private volatile SerialPort port;

	/**
	 * Prototype for the registry: it holds no system and no params, and construct builds
	 * configured instances.
	 */
	public SerialChannel() {
        super(null);
	}

    public SerialChannel(SmartCommSystem smartCommSystem, String params) throws Exception {
        super(smartCommSystem);
        portParams = new SerialPortParams(params);
    }

    @Override
    protected void onStart() throws Exception {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected Channel construct(SmartCommSystem system, String params) throws Exception {
        return new SerialChannel(system, params);
    }

	@Override
	protected void onWrite(byte[] data) throws Exception {
        port.writeBytes(data, data.length);
	}

	@Override
	protected void onOpen() throws Exception {
        port = SerialPort.getCommPort(portParams.getDesc());
        port.setComPortParameters(portParams.getBaudRate(), portParams.getDataBits(), portParams.getStopBits(), portParams.getParity());

        System.out.println(port.getDescriptivePortName());
        if(!port.openPort()) {
            throw new Exception("Cannot open port");
        } else System.out.println("open");
        // The 250 ms timeout makes readBytes return even without data, so messageLoop rechecks
        // isActive and stop, reopen or a write error take effect within about that time.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 250, 0);

        if(port == null || !port.isOpen()) {
            throw new  Exception("Cannot open port");
        }
	}

	@Override
	protected void onClose() {
        if(port != null) {
            port.closePort();
            port = null;
            System.out.println("closed");
        }
	}

    @Override
    protected void messageLoop() {
        // The buffer is reused for each read; only the first read bytes passed with the count are
        // new data.
        byte [] buffer = new byte[255];
        while(isActive()) {
            int read = port.readBytes(buffer,buffer.length);
            if(read > 0) {
                sendToDevice(buffer,read);
            }
        }
    }

    @Override
    protected boolean onIsOpen() {
        return port!=null && port.isOpen();
    }
}
