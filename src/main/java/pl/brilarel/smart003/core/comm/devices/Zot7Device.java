/*
 * Device for type 7 that reads weights and status flags from a Modbus7ProtocolDriver and passes
 * tare, zero and status-line requests to it. Each call casts the current protocol driver and
 * catches any failure, so a missing protocol or a driver of another type yields 0 or false instead
 * of an exception. Tare and zero only queue a message. The register write goes out on the driver's
 * next standardFunction call, which the bus clock tick drives.
 */
package pl.brilarel.smart003.core.comm.devices;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.protocols.Protocol;
import pl.brilarel.smart003.core.comm.protocols.modbus.Modbus7ProtocolDriver;

public class Zot7Device extends ZotDevice {

    public Zot7Device(Channel channel, Protocol protocol,
            SmartCommSystem smartCommSystem) {
        super(channel, protocol, smartCommSystem);
    }

    @Override
    public double getBrutto() {
        // Stays 0 when the driver is absent, is not a Modbus7ProtocolDriver, or throws.
        double v=0;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            v = mp7.getBrutto();
        }
        catch(Exception ex) {}
        return v;
    }

    @Override
    public double getNetto() {
        double v=0;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            v = mp7.getNetto();
        }
        catch(Exception ex) {}
        return v;
    }

    /**
     * Returns the driver's nettoX10, which is decoded from the second mass register block with a
     * divisor of 100000 rather than 10000.
     */
    public double getActualNetto() {
        double v=0;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            v = mp7.getNettoX10();
        }
        catch(Exception ex) {}
        return v;
    }

    public double getActualBrutto() {
        double v=0;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            v = mp7.getBruttoX10();
        }
        catch(Exception ex) {}
        return v;
    }

    @Override
    public boolean isUnderload() {
        boolean b=false;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            b=mp7.isUnderload();
        }
        catch(Exception ex) {}
        return b;
    }

    @Override
    public boolean isOverload() {
        boolean b=false;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            b=mp7.isOverload();
        }
        catch(Exception ex) {}
        return b;
    }

    @Override
    public boolean isZero() {
        boolean b=false;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            b=mp7.isZero();
        }
        catch(Exception ex) {}
        return b;
    }

    @Override
    public boolean isNettoNegative() {
        boolean b=false;
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            b=mp7.isNettoNegative();
        }
        catch(Exception ex) {}
        return b;
    }

    public void setupTare() {
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            mp7.setupTare();
        }
        catch(Exception ex) {}
    }
    public void setupZero() {
        try {
            Modbus7ProtocolDriver mp7 = (Modbus7ProtocolDriver) getProtocolDriver();
            mp7.setupZero();
        }
        catch(Exception ex) {}
    }

    /**
     * Text the driver reads when it builds a DisplayStatusMessage for the second display line; the
     * driver pads or cuts it to 34 characters. Both accessors hold the instance lock.
     */
    private String statusLine = "";

    public synchronized String getStatusLine() {
        return statusLine;
    }

    public synchronized void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

}
