/*
 * Runs the library's serial channel against a ZotScale over a pseudo-terminal pair made by socat,
 * which must be on the path. serveScale starts socat once per test, linking "port" and
 * "port-scale" in a temp folder, and serves a scale on the "-scale" end in a daemon thread. start
 * builds a SmartCommSystem on the other end with one device of the given type and records each
 * online state its listener sees. tearDown stops the system, closes the scale end and kills socat,
 * in that order.
 */
package pl.brilarel.smart003.core.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import pl.brilarel.smart003.core.comm.devices.Zot7Device;
import pl.brilarel.smart003.core.comm.devices.ZotDevice;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.DisplayStatusMessage;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.QueryX10Message;
import pl.brilarel.stubs.ZotScale;

/** The library over a socat pty pair, the scale stand-in on its other end. */
public class SerialScaleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Process socat;
    private SerialPort scalePort;
    private SmartCommSystem system;
    /**
     * A copy-on-write list, because the listener adds from the comm thread while the test thread
     * reads.
     */
    private final List<Boolean> onlineSeen = new CopyOnWriteArrayList<>();

    private ZotScale serveScale(int type, double mass) throws Exception {
        String port = dir.getRoot() + "/port";
        // socat is started once per test; a second call only opens the scale end again and serves
        // a new scale on it.
        if (socat == null) {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + port + "-scale").inheritIO().start();
            // The link appears a moment after socat starts, and openPort needs it to exist.
            waitFor(() -> new File(port + "-scale").exists());
        }
        ZotScale scale = new ZotScale(type, mass);
        // scalePort keeps the latest scale end so the offline test and tearDown can close it.
        SerialPort sp = scalePort = ZotScale.openPort(port + "-scale");
        Thread server = new Thread(() -> {
            try {
                scale.serve(sp.getInputStream(), sp.getOutputStream());
            } catch (IOException e) {
                // port closed by the test
            }
        });
        // A daemon thread, so a server still blocked on the port cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        return scale;
    }

    private ZotDevice start(int type) {
        // Params take the form "path baud,data,parity,stop", the format SerialPortParams parses.
        system = new SmartCommSystem(new StringReader("<channels><channel type=\"serial\" params=\""
                + dir.getRoot() + "/port 9600,8,N,1\"><zot_device type=\"" + type
                + "\" protocol=\"modbus\"/></channel></channels>"));
        // Callbacks run directly on the comm thread, so onlineSeen is written from there.
        system.setThreadSwitch(Runnable::run);
        system.setListener(dev -> onlineSeen.add(dev.isOnline()));
        system.start();
        return system.getDevices().get(0);
    }

    /**
     * Polls every 20 ms and fails after 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        if (system != null) system.stop();
        if (scalePort != null) scalePort.closePort();
        if (socat != null) socat.destroy();
    }

    @Test
    public void configuredSerialChannelReadsZot7() throws Exception {
        serveScale(7, 1.5);
        ZotDevice dev = start(7);
        assertTrue(dev instanceof Zot7Device);
        waitFor(() -> dev.getDisplay().equals("  1,500 kg"));
        assertEquals(1.5, dev.getNetto(), 1e-9);
        assertEquals(1.5, dev.getBrutto(), 1e-9);
        assertTrue(!dev.isZero() && !dev.isNettoNegative() && !dev.isUnderload() && !dev.isOverload());
    }

    @Test
    public void goesOfflineWhenTheScaleStopsAndOnlineAfterReopen() throws Exception {
        serveScale(7, 1);
        ZotDevice dev = start(7);
        waitFor(dev::isOnline);
        // Closing the scale end must make the device go offline; after a new scale is served, the
        // channel has to be reopened explicitly.
        scalePort.closePort();
        waitFor(() -> !dev.isOnline());
        serveScale(7, 2);
        dev.getChannel().reopen();
        waitFor(() -> dev.isOnline() && dev.getNetto() == 2);
        // The listener must have reported both the offline and the online state.
        assertTrue(onlineSeen.contains(false) && onlineSeen.contains(true));
    }

    @Test
    public void x10MassComesWithQueryX10Message() throws Exception {
        serveScale(7, 1.23456);
        Zot7Device dev = (Zot7Device) start(7);
        // With only x10 queries sent, the actual values carry all five decimals while getNetto
        // holds 1.2346.
        dev.setListener(last -> new QueryX10Message());
        waitFor(() -> dev.getActualNetto() == 1.23456);
        assertEquals(1.23456, dev.getActualBrutto(), 1e-9);
        assertEquals(1.2346, dev.getNetto(), 1e-9);
    }

    @Test
    public void tareAndZeroReachTheScale() throws Exception {
        ZotScale scale = serveScale(7, 2);
        Zot7Device dev = (Zot7Device) start(7);
        waitFor(() -> dev.getNetto() == 2);
        dev.setupTare();
        // Tare moves the 2 kg into the tare, so netto is 0 while brutto stays 2.
        waitFor(() -> dev.getNetto() == 0 && dev.getBrutto() == 2);
        scale.setMass(2.5);
        dev.setupZero();
        waitFor(() -> dev.getBrutto() == 0 && dev.isZero());
        // Zeroing at 2,5 kg sets brutto to 0, and the 2 kg tare still held by the scale leaves its
        // netto at -2.
        assertEquals(-2, scale.getNetto(), 1e-9);
    }

    @Test
    public void statusLineGoesToDisplayLine2() throws Exception {
        ZotScale scale = serveScale(7, 1);
        Zot7Device dev = (Zot7Device) start(7);
        dev.setStatusLine("Cena 12,50 zł");
        // The status line is set before the listener, so the first DisplayStatusMessage already
        // carries it.
        dev.setListener(last -> new DisplayStatusMessage(dev.getStatusLine()));
        waitFor(() -> scale.getLine2().equals("Cena 12,50 zł"));
    }

    @Test
    public void zot6ReadsItsDisplay() throws Exception {
        serveScale(6, 3.25);
        ZotDevice dev = start(6);
        // The ZOT 6 display uses a point and shows no unit, unlike the ZOT 7 "kg" text.
        waitFor(() -> dev.getDisplay().equals("  3.250"));
    }
}
