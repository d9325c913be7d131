/*
 * Driver that sends a single query function on each poll and keeps seven display characters from
 * the reply.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

public class Modbus6ProtocolDriver extends ModbusProtocolDriver {

    private char chars[] = new char[7];
    private int flPntPos;

    public void queryDisplay(byte devId) {
        try {
            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.sendFunction((byte) 0x0a, devId, 0x10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void standardFunction() {

        queryDisplay((byte) address);

    }

    @Override
    public void processModbusFunction(byte[] bytes) {
        // Takes the characters from reply bytes 3 through 9, so a reply shorter than 10 bytes
        // throws; the decimal position is fixed at 2.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) bytes[i + 3];
        }

        flPntPos = 2;
    }

    @Override
    public String getDisplay() {
        return new String(chars);
    }

}
