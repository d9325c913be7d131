/*
 * Base for wire protocols: it owns a ProtocolDriver and writes outgoing bytes to the attached
 * device's channel. create builds the modbus pair and links the driver back to the protocol. The
 * device link is separate and must be set through setDevice before write sends anything.
 */
package pl.brilarel.smart003.core.comm.protocols;

import pl.brilarel.smart003.core.comm.devices.ZotDevice;
import pl.brilarel.smart003.core.comm.protocols.modbus.ModbusProtocol;
import pl.brilarel.smart003.core.comm.protocols.modbus.ModbusProtocolDriver;

public abstract class Protocol {

    /**
     * Only "modbus" is accepted, and zotType chooses the driver. A null name throws from the
     * string switch.
     */
    public static Protocol create(String protocolName, int zotType) throws Exception {

        Protocol protocol = null;

        switch (protocolName) {
        case "modbus": {
            ModbusProtocolDriver modbusDriver = ModbusProtocolDriver.create(zotType);
            ModbusProtocol modbusProtocol = new ModbusProtocol(modbusDriver);
            modbusDriver.setProtocol(modbusProtocol);
            protocol = modbusProtocol;
            break;
        }
        default: {
            throw new Exception("Invalid protocol type");
        }
        }

        return protocol;

    }

    public Protocol(ProtocolDriver protocolDriver) {
        this.protocolDriver=protocolDriver;
    }

    public abstract boolean process(byte[] data, int count);

    public ProtocolDriver getProtocolDriver() {
        return protocolDriver;
    }

    private ZotDevice zotDevice;

    public ZotDevice getDevice() {
        return zotDevice;
    }

    public void setDevice(ZotDevice zotDevice) {
        this.zotDevice = zotDevice;
    }

    private ProtocolDriver protocolDriver;


    /**
     * Drops the data without error while no device or channel is attached.
     */
    protected void write(byte[] data) {
        if(getDevice()!=null && getDevice().getChannel() !=null) {
            getDevice().getChannel().write(data);
        }
    }

}
