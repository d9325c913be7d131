/*
 * Checks BinUtils' 16-bit big- and little-endian writes and reads, a signed 32-bit big-endian
 * read, and the hex text.
 */
package pl.brilarel.smart003.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BinUtilsTest {

    @Test
    public void readsWritesAndPrintsBytes() {
        byte[] data = new byte[6];
        BinUtils.writeInt16BE((short) 0x1234, data, 0);
        BinUtils.writeInt16LE((short) 0xABCD, data, 2);
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0xCD, (byte) 0xAB, 0, 0}, data);
        assertEquals((short) 0x1234, BinUtils.readInt16BE(data, 0));
        assertEquals((short) 0xABCD, BinUtils.readInt16LE(data, 2));
        // Reading big-endian bytes 12 34 as little-endian swaps them into 0x3412.
        assertEquals(0x3412, BinUtils.readInt16LE(data, 0));
        assertEquals(0xCDAB0000, BinUtils.readInt32BE(data, 2));
        // Reads are signed, so the bytes FF FF FF FE give -2.
        assertEquals(-2, BinUtils.readInt32BE(new byte[] {-1, -1, -1, -2}, 0));
        assertEquals("12 34 CD AB 00 00", BinUtils.toHex(data));
    }
}
