/*
 * Static helpers that write and read 16-bit integers and read 32-bit integers in little- or
 * big-endian order at an offset of a byte array, plus a hex dump of a whole array. Nothing checks
 * bounds, so an offset too close to the end throws ArrayIndexOutOfBoundsException.
 */
package pl.brilarel.smart003.core;

public class BinUtils {

    public static void writeInt16LE(short int16, byte[] data, final int pos) {
        data[pos + 0] = (byte) ((int16 >> 0) & 0xFF);
        data[pos + 1] = (byte) ((int16 >> 8) & 0xFF);
    }

    public static void writeInt16BE(short int16, byte[] data, final int pos) {
        data[pos + 0] = (byte) ((int16 >> 8) & 0xFF);
        data[pos + 1] = (byte) ((int16 >> 0) & 0xFF);
    }

    public static short readInt16LE(byte[] data, final int pos) {
        // The high byte is sign-extended and shifted up, and the low byte is masked with 0xFF so
        // it cannot fill the high half with ones; e.g. bytes 0x34, 0x12 give 0x1234.
        short ret = (short) data[pos + 1];
        ret = (short) (ret << 8);
        ret = (short) (ret | (data[pos] & 0xFF));
        return ret;
    }

    public static short readInt16BE(byte[] data, final int pos) {
        return (short) ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
    }

    public static int readInt32BE(byte[] data, final int pos) {
        return (data[pos] & 0xFF) << 24 |
                (data[pos + 1] & 0xFF) << 16 |
                (data[pos + 2] & 0xFF) << 8 |
                (data[pos + 3] & 0xFF);
    }
    public static String toHex(byte[] data) {
        String[] hexes = new String[data.length];
        for(int i=0; i<data.length; i++) {
            hexes[i] = String.format("%02X",data[i]);
        }
        // Each byte is shown as two uppercase hex digits, separated by spaces; an empty array
        // gives an empty string.
        return String.join(" ", hexes);
    }
}
