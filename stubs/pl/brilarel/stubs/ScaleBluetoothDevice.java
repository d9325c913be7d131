package pl.brilarel.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a paired ZOT 7 scale's Bluetooth side, as a Robolectric shadow: each RFCOMM socket
 * created on a device is served, on a thread of its own, by the ZotScale kept for its address.
 */
@Implements(BluetoothDevice.class)
public class ScaleBluetoothDevice extends ShadowBluetoothDevice {
    private static final Map<String, ZotScale> scales = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    public static ZotScale scale(String address) {
        return scales.computeIfAbsent(address, a -> new ZotScale(7, 0));
    }

    @Resetter
    public static void resetScales() {
        scales.clear();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // a new socket each time: the base shadow hands out one shared socket, dead once closed
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket streams = Shadow.extract(socket);
        // The uuid argument is ignored here, unlike Android, where it names the service record
        // whose channel the socket connects to.
        ZotScale scale = scale(device.getAddress());
        Thread server = new Thread(() -> {
            try {
                scale.serve(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
            } catch (IOException e) {
                System.out.println("scale stand-in: " + e.getMessage());
            }
        });
        server.setDaemon(true);
        server.start();
        return socket;
    }
}
