/*
 * Modbus driver for type 7 devices: it polls a mass register block, fits one-off queued requests
 * in between, and decodes replies into weights, status flags and display text. Each
 * standardFunction call pops the pending message. An empty queue means a mass packet query;
 * otherwise the message type picks an x10 mass query, a tare or zero write, or a text write to the
 * second display line. After a query reply is decoded, postNextMessage asks the device listener
 * for the next message and passes it the one just sent.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

import java.io.UnsupportedEncodingException;

import pl.brilarel.smart003.core.BinUtils;
import pl.brilarel.smart003.core.comm.devices.Zot7Device;
import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.DisplayStatusMessage;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.QueryX10Message;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.TareMessage;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.ZeroMessage;

public class Modbus7ProtocolDriver extends ModbusProtocolDriver {

    /**
     * The query-data and set-answer handlers tell replies apart by these starting register
     * addresses.
     */
    private final short MREG_MASS_PACKET_ADDR = 156;
    private final short MREG_MASS_PACKET_CNT = 7;

    private final short MREG_SETUP_TARE_ADDR = 176;
    private final short MREG_SETUP_TARE_CNT = 1;

    private final short MREG_SETUP_ZERO_ADDR = 173;
    private final short MREG_SETUP_ZERO_CNT = 1;

    private final short MREG_L1_ADDR = 126;
    private final short MREG_L1_CNT = 13;
    /**
     * Each 16-bit register holds two characters, giving 26 for line one and 34 for line two.
     */
    private final int L1_DIGITS_CNT = MREG_L1_CNT * 2;

    private final short MREG_L2_ADDR = 139;
    private final short MREG_L2_CNT = 17;
    private final int L2_DIGITS_CNT = MREG_L2_CNT * 2;

    private final short MREG_MASSx10_PACKET_ADDR = 272;
    private final short MREG_MASSx10_PACKET_CNT = 4;
    double netto;
    double nettoX10;
    double brutto;
    double bruttoX10;

    /**
     * Slot 0 holds the sign or the shifted first digit; slots 1 to 6 hold the decoded digits and
     * possibly a comma.
     */
    char chars[] = new char[] { ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
    private int flPntPos;
    private boolean underload = false;
    private boolean overload = false;
    private boolean power = false;
    private boolean zero = false;
    private boolean stab = false;
    private boolean nettoFlag = false;
    private boolean tareLock = false;
    private boolean minus = false;
    private String weighUnit = "";

    public Modbus7ProtocolDriver() {
    }

    @Override
    public void standardFunction() {
        // popMessage also stores a non-null message as lastMessage, which postNextMessage later
        // hands to the listener.
        ProtocolMessage msg = popMessage();
        // The queue is also empty right after a tare or zero write, because its answer posts
        // nothing; every call without a queued request therefore polls the mass packet.
        if (msg == null) {
            queryMassPacket();
        } else if (msg instanceof QueryX10Message) {
            queryMassx10Packet();
        } else if (msg instanceof TareMessage) {
            doSetupTare();
        } else if (msg instanceof ZeroMessage) {
            doSetupZero();
        } else if (msg instanceof DisplayStatusMessage) {
            doDisplayL2(((DisplayStatusMessage) msg).getText());
        }
    }

    @Override
    public String getDisplay() {
        return String.format("%s %s", new String(chars), weighUnit);
    }

    public void queryMassPacket() {
        try {
            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.queryRegister(MREG_MASS_PACKET_ADDR, MREG_MASS_PACKET_CNT, (byte) address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void queryMassx10Packet() {
        try {
            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.queryRegister(MREG_MASSx10_PACKET_ADDR, MREG_MASSx10_PACKET_CNT, (byte) address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupTare() {
        postMessage(new TareMessage());
    }

    public void setupZero() {
        postMessage(new ZeroMessage());
    }

    /**
     * Only prints the stack trace when the attached device is not a Zot7Device.
     */
    private void displayStatus() {
        try {
            Zot7Device dev = (Zot7Device) getProtocol().getDevice();
            postMessage(new DisplayStatusMessage(dev.getStatusLine()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void queryX10() {
        postMessage(new QueryX10Message());
    }

    private void doSetupTare() {
        try {
            System.out.println(
                    "---------------------------------TARARA-------------------------------------");
            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.writeRegister(MREG_SETUP_TARE_ADDR, MREG_SETUP_TARE_CNT, (byte) address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doSetupZero() {
        try {
            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.writeRegister(MREG_SETUP_ZERO_ADDR, MREG_SETUP_ZERO_CNT, (byte) address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads with spaces or cuts to exactly 34 characters, then encodes as single-byte windows-1250,
     * which fills the 17 line-two registers. A null string throws before the try.
     */
    public void doDisplayL2(String str) {

        String str2 = str;

        if (str.length() > L2_DIGITS_CNT) {
            str2 = str.substring(0, L2_DIGITS_CNT);
        }

        if (str2.length() < L2_DIGITS_CNT) {

            int cnt = L2_DIGITS_CNT - str2.length();
            char chars[] = new char[cnt];

            for (int i = 0; i < chars.length; i++) {
                chars[i] = ' ';
            }

            str2 += new String(chars);

        }

        try {

            byte[] data = str2.getBytes("windows-1250");

            ModbusProtocol mp = (ModbusProtocol) getProtocol();
            mp.writeData(MREG_L2_ADDR, data, (byte) address);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void processModbusRegQueryData(byte[] data, int offset, short regNo) {

        // Only the two mass blocks are handled; replies for other registers are ignored and ask
        // for no next message.
        switch (regNo) {
        case MREG_MASS_PACKET_ADDR: {
            processModbusDisplayData(data, offset);
            postNextMessage();
            break;
        }
        case MREG_MASSx10_PACKET_ADDR: {
            processModbusMassx10(data, offset);
            postNextMessage();
            break;
        }

        }

    }

    @Override
    public void processModbusRegSetAnswer(short regNo, short value) {

        // Write answers are only logged and post no next message, so the next call falls back to a
        // mass query.
        switch (regNo) {
        case MREG_SETUP_ZERO_ADDR: {
            System.out.printf("zero set");
            break;
        }
        case MREG_SETUP_TARE_ADDR: {
            System.out.printf("tare set");
            break;
        }

        }
    }

    void processModbusMassx10(byte[] data, int offset) {
        // Big-endian 32-bit values divided by 100000; for example, a raw 1234567 becomes 12.34567.
        nettoX10 = BinUtils.readInt32BE(data, offset + 0) / 100000.0;

        bruttoX10 = BinUtils.readInt32BE(data, offset + 4) / 100000.0;

    }

    void processModbusDisplayData(byte[] data, int offset) {

        // Net weight is at offset 0 and gross at offset 4, both divided by 10000; a raw 12345
        // becomes 1.2345.
        netto = BinUtils.readInt32BE(data, offset + 0) / 10000.0;

        brutto = BinUtils.readInt32BE(data, offset + 4) / 10000.0;

        // Bits 0 to 7 are power, zero, stable, net, tare lock, minus, underload and overload.
        byte st = data[offset + 9];

        power = (st & 1) != 0;
        zero = (st & 2) != 0;
        stab = (st & 4) != 0;
        nettoFlag = (st & 8) != 0;
        tareLock = (st & 16) != 0;
        minus = (st & 32) != 0;
        underload = (st & 64) != 0;
        overload = (st & 128) != 0;

        // display digits are packed BCD, two per byte
        int tmp = (data[offset + 10] & 0xff);
        chars[1] = fromHalfBcd(tmp >> 4);
        chars[2] = fromHalfBcd(tmp & 0x0f);

        tmp = (data[offset + 11] & 0xff);
        chars[3] = fromHalfBcd(tmp >> 4);
        chars[4] = fromHalfBcd(tmp & 0x0f);

        tmp = (data[offset + 12] & 0xff);
        chars[5] = fromHalfBcd(tmp >> 4);
        chars[6] = fromHalfBcd(tmp & 0x0f);

        // The low nibble is the decimal position, bits 4 to 6 are the unit code (1 means kg, any
        // other value g), and bit 7 is the sign. The byte is signed, so after both shifts it is
        // nonzero exactly when bit 7 was set.
        st = data[offset + 13];
        flPntPos = st & 0x0f;
        st >>= 4;
        weighUnit = (st & 7) == 1 ? "kg" : "g";
        st >>= 3;
        chars[0] = st != 0 ? '-' : ' ';

        // For decimal positions 1 to 5, the digits in slots 1 to addPntPos move one slot left over
        // the sign, and a comma takes slot addPntPos. Example: digits 123456 with position 2 give
        // addPntPos 4 and "1234,56". A position of 0, or of 6 and above, leaves the text
        // unchanged.
        int addPntPos = 6 - flPntPos;

        if (addPntPos > 0 && flPntPos > 0) {
            for (int i = 0; i < addPntPos; i++) {
                chars[i] = chars[i + 1];
            }
            chars[addPntPos] = ',';
        }

    }

    /**
     * Maps a nibble: 0 to 9 give digits, 10 gives 'U', 11 gives '-', 12 gives 'N', 13 gives a
     * space, and 14 or 15 give '?'.
     */
    char fromHalfBcd(int v) {
        char digit = '?';
        if (v <= 9)
            digit = (char) ('0' + v);
        else
            switch (v) {
            case 10:
                digit = 'U';
                break;
            case 11:
                digit = '-';
                break;
            case 12:
                digit = 'N';
                break;
            case 13:
                digit = ' ';
                break;
            default:
                digit = '?';
            }
        return digit;
    }

    public double getBrutto() {
        return brutto;
    }

    public double getNetto() {
        return netto;
    }

    public double getNettoX10() {
        return nettoX10;
    }

    public double getBruttoX10() {
        return bruttoX10;
    }

    public boolean isUnderload() {
        return underload;
    }

    public boolean isOverload() {
        return overload;
    }

    public boolean isZero() {
        return zero;
    }

    public boolean isNettoNegative() {
        return minus;
    }

}
