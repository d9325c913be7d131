/*
 * Tests ModbusProtocol and Modbus7ProtocolDriver for ZOT 7 with no channel, feeding bytes straight
 * into process or into the driver's decoders. The constructor links the protocol to a device and
 * takes its driver. The tests cover the CRC check, joining a reply split over reads, ignoring a
 * wrong address or CRC, display packet decoding, and x10 mass.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.devices.Zot7Device;
import pl.brilarel.smart003.core.comm.protocols.Protocol;

public class ModbusRulesTest {
    // reply to the mass packet query: netto 1.5, brutto 2, status 5, digits " 1500", 3 decimals, kg
    static final byte[] MASS_REPLY = hex("01030e00003a9800004e200005dd1500136234");

    /**
     * "ff" in front makes the top byte negative, so toByteArray adds a 0x00 sign byte; dropping
     * both leading bytes keeps s exactly, leading zeros included, e.g. "0012" gives ff0012, then
     * 00 ff 00 12, then 00 12.
     */
    static byte[] hex(String s) {
        byte[] b = new BigInteger("ff" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 2, b.length);
    }

    private final ModbusProtocol protocol;
    private final Zot7Device device;
    private final Modbus7ProtocolDriver driver;

    public ModbusRulesTest() throws Exception {
        protocol = (ModbusProtocol) Protocol.create("modbus", 7);
        // The device has no channel, so only the test's process calls feed it data.
        device = new Zot7Device(null, protocol, new SmartCommSystem(null));
        protocol.setDevice(device);
        driver = (Modbus7ProtocolDriver) protocol.getProtocolDriver();
    }

    @Test
    public void crcChecksWholeFrame() {
        // The check covers the whole frame with its trailing CRC; a single changed byte must fail
        // it.
        assertTrue(protocol.crcOk(hex("01030000000ac5cd")));
        assertTrue(protocol.crcOk(MASS_REPLY));
        assertFalse(protocol.crcOk(hex("01030000000bc5cd")));
    }

    @Test
    public void replySplitOverReadsIsJoined() {
        // The query comes first so the protocol expects the mass reply.
        driver.queryMassPacket();
        // The first seven bytes are incomplete and return false; the rest completes the frame and
        // returns true. Feeding the whole reply again without a new query returns false.
        assertFalse(protocol.process(MASS_REPLY, 7));
        byte[] rest = Arrays.copyOfRange(MASS_REPLY, 7, MASS_REPLY.length);
        assertTrue(protocol.process(rest, rest.length));
        assertEquals(1.5, device.getNetto(), 1e-9);
        assertEquals(2, device.getBrutto(), 1e-9);
        assertEquals("  1,500 kg", driver.getDisplay());
        assertFalse(protocol.process(MASS_REPLY, MASS_REPLY.length));
    }

    @Test
    public void replyWithWrongAddressOrCrcIsIgnored() {
        byte[] other = MASS_REPLY.clone();
        other[0] = 2;
        byte[] badCrc = MASS_REPLY.clone();
        badCrc[5] = 1;
        // Neither a reply for address 2 nor one with a changed byte may update the device, so
        // netto stays 0.
        for (byte[] reply : new byte[][] {other, badCrc}) {
            driver.queryMassPacket();
            protocol.process(reply, reply.length);
            assertEquals(0, device.getNetto(), 0);
        }
    }

    /**
     * The status byte sits at index 9, the three BCD display bytes at 10 to 12, and the format
     * byte at 13; the decoders are given offset 0.
     */
    static byte[] packet(int status, int bcd1, int bcd2, int bcd3, int format) {
        return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) status, (byte) bcd1, (byte) bcd2, (byte) bcd3, (byte) format};
    }

    @Test
    public void massPacketDecodesCommaUnitSignAndSymbols() {
        // The asserts show the format byte choosing the comma place and the unit, non-digit
        // nibbles printing as symbols, and status bits setting the flags.
        driver.processModbusDisplayData(packet(0, 0x12, 0x34, 0x56, 0x02), 0);
        assertEquals("1234,56 g", driver.getDisplay());
        driver.processModbusDisplayData(packet(0, 0x12, 0x34, 0x56, 0x95), 0);
        assertEquals("1,23456 kg", driver.getDisplay());
        driver.processModbusDisplayData(packet(0x20, 0xab, 0xcd, 0xef, 0x80), 0);
        assertEquals("-U-N ?? g", driver.getDisplay());
        assertTrue(driver.isNettoNegative());
        driver.processModbusDisplayData(packet(0xC2, 0x12, 0x34, 0x56, 0x06), 0);
        assertEquals(" 123456 g", driver.getDisplay());
        assertTrue(driver.isZero() && driver.isUnderload() && driver.isOverload());
        assertFalse(driver.isNettoNegative());
    }

    @Test
    public void x10PacketScalesBy100000() {
        byte[] data = hex("0012d687fffffff6");
        // The two signed values come out divided by 100000, so a negative brutto stays negative.
        driver.processModbusMassx10(data, 0);
        assertEquals(12.34567, driver.getNettoX10(), 1e-9);
        assertEquals(-0.0001, driver.getBruttoX10(), 1e-12);
    }
}
