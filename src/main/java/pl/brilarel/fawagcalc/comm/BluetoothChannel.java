/*
 * Keeps a Bluetooth RFCOMM connection to the device whose address is the params string, and moves
 * bytes over it in both directions. onStart stores the default adapter, and onOpen needs it, so
 * onStart must run first. onOpen connects the socket and keeps its two streams. onWrite and
 * messageLoop share those streams, and each checks them for null. messageLoop polls for input
 * every 10 ms and passes each chunk on through sendToDevice. onClose drops the streams and closes
 * the socket.
 */
package pl.brilarel.fawagcalc.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;

/**
 * BluetoothChannel class is responsible to manage Bluetooth communication.
 */
public class BluetoothChannel extends Channel {
    /**
     * Given to createRfcommSocketToServiceRecord in onOpen, so the remote device must offer a
     * service under this UUID.
     */
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;//default adapter
    private BluetoothSocket btSocket = null;
    private OutputStream outStream;
    private InputStream inStream;
    private BtParams btParams;

    /**
     * Leaves btParams null, so setParams must be called before onOpen reads the address from it.
     */
    public BluetoothChannel() {
        super(null);
    }


    public BluetoothChannel(SmartCommSystem smartCommSystem, String params) {
        super(smartCommSystem);
        setParams(params);
    }

    public void setParams(String params) {
        btParams = new BtParams(params);
    }

    /**
     * Builds a separate configured instance and leaves this one unchanged.
     */
    @Override
    protected Channel construct(SmartCommSystem smartCommSystem, String params) {
        return new BluetoothChannel(smartCommSystem, params);
    }

    @Override
    protected void onWrite(byte[] data) throws Exception {
        // While the channel is closed, the stream is null and the data is dropped without an
        // error; flush pushes each write out at once.
        if (outStream != null) {
            outStream.write(data);
            outStream.flush();
        }
    }

    @Override
    protected void onStart() throws Exception {
        /* Set bluetoothdefault adapter*/
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e("BTLayer thread", "No bluetooth adapter");
            throw new Exception("No bluetooth adapter");
        }
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onOpen() throws Exception  {
        if (!bluetoothAdapter.isEnabled()) {
            Log.e("BTLayer thread", "Bluetooth is disabled");
            throw new Exception("Bluetooth is disabled");
        }

        /*Two things are needed to make a connection:
        A MAC address, which we already have
        A Service ID or UUID.  In this case we are using the
        UUID for SPP.
        */
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btParams.getAddress());//device MAC
        if (device == null) {
            throw new Exception("No bluetooth remote device found");
        }
        btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        btSocket.connect();//connection
        outStream = btSocket.getOutputStream();//get outputstream
        inStream = btSocket.getInputStream();//get inputstream
        if (outStream == null || inStream == null) {
            throw new Exception("Cannot create stream");
        }
    }

    @Override
    protected void onClose() {
        // Clearing the streams first makes the null checks in onWrite and messageLoop skip them
        // from this point on.
        outStream = null;
        inStream = null;
        try {
            if (btSocket != null) btSocket.close(); //close socket
        } catch (Exception e2) {
            // A failed close is only printed, and btSocket is still cleared below, so onIsOpen
            // reports closed either way.
            e2.printStackTrace();
        }
        btSocket = null;
    }

    @Override
    protected void messageLoop() throws Exception {
        int cnt;
        // Each read forwards at most 255 bytes; passing cnt means stale bytes left from an
        // earlier, longer read are not sent.
        byte[] buf = new byte[255];
        while (isActive()) {
            if (inStream != null) {
                /* Checks that there is something to read*/
                if (inStream.available() > 0) {
                    cnt = inStream.read(buf);
                    if (cnt > 0) sendToDevice(buf, cnt);
                }
            }
            Thread.sleep(10);
        }
    }

    @Override
    protected boolean onIsOpen() {
        return btSocket != null && btSocket.isConnected();
    }
}
