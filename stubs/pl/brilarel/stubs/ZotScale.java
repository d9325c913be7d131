package pl.brilarel.stubs;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for a ZOT 6/7 scale terminal (a device these machines lack): a Modbus RTU slave at
 * address 1 whose replies are computed from its mass, tare and zero offset, with a real CRC.
 * Type 7 answers function 3 at 156 (mass packet) and 272 (x10 packet), function 6 at 176 (tare)
 * and 173 (zero), function 16 at 139 (display line 2); type 6 answers function 10 with its seven
 * display characters. Frames with another address or a bad CRC get no answer.
 * main serves a serial port: PATH TYPE MASS; a number typed on stdin sets a new mass.
 */
public class ZotScale {
    static final int ADDRESS = 1;
    static final double CAPACITY = 30;
    static final double DIVISION = 0.001;

    private final int type;
    private volatile double mass;
    private volatile double tare;
    private volatile double zeroOffset;
    private volatile String line2 = "";

    public ZotScale(int type, double mass) {
        this.type = type;
        this.mass = mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }

    public double getBrutto() {
        return mass - zeroOffset;
    }

    public double getNetto() {
        return getBrutto() - tare;
    }

    public String getLine2() {
        return line2;
    }

    /** Answers the frames read from in on out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        // the bytes not yet framed belong to this connection, not to the scale
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) >= 0) {
            pending.write(buf, 0, n);
            for (byte[] reply = nextReply(pending); reply != null; reply = nextReply(pending)) {
                out.write(reply);
                out.flush();
            }
        }
    }

    /** Takes whole frames off the pending bytes; gives the first reply, or null when none is due. */
    private byte[] nextReply(ByteArrayOutputStream pending) {
        byte[] b = pending.toByteArray();
        while (b.length >= 4) {
            int len = frameLength(b);
            if (len < 0) {
                b = Arrays.copyOfRange(b, 1, b.length);
                continue;
            }
            if (b.length < len) break;
            byte[] frame = Arrays.copyOf(b, len);
            b = Arrays.copyOfRange(b, len, b.length);
            byte[] reply = crc(frame, len - 2) == crcOf(frame) && frame[0] == ADDRESS
                    ? answer(frame) : null;
            if (reply != null) {
                keep(pending, b);
                return reply;
            }
        }
        keep(pending, b);
        return null;
    }

    private static void keep(ByteArrayOutputStream pending, byte[] b) {
        pending.reset();
        pending.write(b, 0, b.length);
    }

    /**
     * Frames are cut by their function code here, not by the silence of at least 3.5 characters
     * that Modbus RTU puts between frames. A byte that starts no known function is dropped so that
     * reading can get back in step.
     */
    private int frameLength(byte[] b) {
        switch (b[1]) {
            case 3:
            case 6:
                return 8;
            case 10:
                return 4;
            case 16:
                return b.length > 6 ? 9 + (b[6] & 0xff) : Integer.MAX_VALUE;
            default:
                return -1;
        }
    }

    /**
     * A request this stub does not handle gets no answer at all. A Modbus slave instead answers a
     * valid frame addressed to it with an exception response, such as illegal function or illegal
     * data address.
     */
    private byte[] answer(byte[] f) {
        int reg = (f[2] & 0xff) << 8 | (f[3] & 0xff);
        if (type == 6) {
            return f[1] == 10 ? reply6() : null;
        }
        if (f[1] == 3 && reg == 156) return registers(massPacket());
        if (f[1] == 3 && reg == 272) return registers(x10Packet());
        if (f[1] == 6 && reg == 176) tare = getBrutto();
        else if (f[1] == 6 && reg == 173) zeroOffset = mass;
        else if (f[1] == 16 && reg == 139) {
            String text = new String(f, 7, f[6] & 0xff, Charset.forName("windows-1250")).stripTrailing();
            if (!text.equals(line2)) System.out.println("line 2: " + text);
            line2 = text;
        } else return null;
        // a write is answered with its first six bytes
        return withCrc(Arrays.copyOf(f, 8));
    }

    private byte[] reply6() {
        byte[] r = new byte[16];
        r[0] = ADDRESS;
        r[1] = 10;
        r[2] = 11;
        byte[] text = String.format(Locale.ROOT, "%7.3f", getNetto()).getBytes();
        System.arraycopy(text, text.length - 7, r, 3, 7);
        return withCrc(r);
    }

    private byte[] registers(byte[] data) {
        byte[] r = new byte[data.length + 5];
        r[0] = ADDRESS;
        r[1] = 3;
        r[2] = (byte) data.length;
        System.arraycopy(data, 0, r, 3, data.length);
        return withCrc(r);
    }

    private byte[] x10Packet() {
        byte[] p = new byte[8];
        putInt(p, 0, (int) Math.round(getNetto() * 100000));
        putInt(p, 4, (int) Math.round(getBrutto() * 100000));
        return p;
    }

    /** netto and brutto x10000, status bits, six BCD digits of the shown netto, format byte. */
    private byte[] massPacket() {
        double netto = getNetto(), brutto = getBrutto();
        boolean overload = brutto > CAPACITY, underload = brutto < -20 * DIVISION;
        boolean minus = Math.round(netto / DIVISION) < 0;
        long shown = Math.round(Math.abs(netto) / DIVISION);
        byte[] p = new byte[14];
        putInt(p, 0, (int) Math.round(netto * 10000));
        putInt(p, 4, (int) Math.round(brutto * 10000));
        p[9] = (byte) (1 | 4 | (Math.round(brutto / DIVISION) == 0 ? 2 : 0) | (tare != 0 ? 8 : 0)
                | (minus ? 32 : 0) | (underload ? 64 : 0) | (overload ? 128 : 0));
        int[] digits = new int[6];
        for (int i = 5; i >= 0; i--, shown /= 10) {
            digits[i] = i < 2 && shown == 0 ? 13 : (int) (shown % 10);
        }
        // the minus takes the blank just before the number
        if (minus && digits[0] == 13) digits[digits[1] == 13 ? 1 : 0] = 11;
        if (overload || underload) Arrays.fill(digits, overload ? 11 : 10);
        for (int i = 0; i < 3; i++) {
            p[10 + i] = (byte) (digits[2 * i] << 4 | digits[2 * i + 1]);
        }
        // three decimals, unit code 1 (kg), sign bit
        p[13] = (byte) (3 | 1 << 4 | (minus ? 0x80 : 0));
        return p;
    }

    private static void putInt(byte[] p, int pos, int v) {
        for (int i = 0; i < 4; i++) {
            p[pos + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    private static byte[] withCrc(byte[] r) {
        int crc = crc(r, r.length - 2);
        r[r.length - 2] = (byte) crc;
        r[r.length - 1] = (byte) (crc >> 8);
        return r;
    }

    private static int crcOf(byte[] f) {
        return (f[f.length - 2] & 0xff) | (f[f.length - 1] & 0xff) << 8;
    }

    /** CRC-16/Modbus: start 0xFFFF, reflected polynomial 0xA001. */
    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** Opens a serial port (a pty end) for serving, 9600,8,N,1, reads wait for data. */
    public static SerialPort openPort(String path) throws IOException {
        SerialPort port = SerialPort.getCommPort(path);
        port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) throw new IOException("Cannot open " + path);
        return port;
    }

    public static void main(String[] args) throws Exception {
        ZotScale scale = new ZotScale(Integer.parseInt(args[1]), Double.parseDouble(args[2]));
        SerialPort port = openPort(args[0]);
        System.out.println("ZOT " + args[1] + " stand-in on " + args[0] + ", mass " + args[2]);
        Thread server = new Thread(() -> {
            try {
                scale.serve(port.getInputStream(), port.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            try {
                scale.setMass(Double.parseDouble(line.trim().replace(',', '.')));
                System.out.printf(Locale.ROOT, "mass %.3f netto %.3f brutto %.3f%n",
                        scale.mass, scale.getNetto(), scale.getBrutto());
            } catch (NumberFormatException e) {
                System.out.println("a number sets the mass");
            }
        }
        port.closePort();
    }
}
