/*
 * Opens a Bluetooth RFCOMM socket to the device addressed by the params string and gives the
 * socket's streams to StrmChannel through getInputStream and getOutputStream. onStart stores the
 * default adapter, which onOpen and getBondedDevices depend on. setParams and the address lookup
 * in onOpen lock on the same object. This lets the address be replaced from another thread.
 * onClose closes the socket and clears it, and onIsOpen then reports the channel as closed.
 */
package pl.brilarel.fawagcalc.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.channels.StrmChannel;

public class BluetoothStrmChannel extends StrmChannel {
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;//default adapter
    private BluetoothSocket btSocket = null;
    private BtParams btParams;

    /**
     * btParams stays null until setParams is called, and onOpen needs it.
     */
    public BluetoothStrmChannel() {
        super(null);
    }

    public BluetoothStrmChannel(SmartCommSystem smartComm, String params) {
        super(smartComm);
        setParams(params);
    }

    public void setParams(String params) {
        // onOpen takes the same lock while reading the address, so the thread that opens the
        // socket sees a replaced BtParams.
        synchronized (this) {
            btParams = new BtParams(params);
            System.out.println(params);
        }
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        // Only valid while a socket exists, after onOpen and before onClose clears btSocket; the
        // same holds for getOutputStream.
        return btSocket.getInputStream();//get inputstream
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return btSocket.getOutputStream();//get outputstream
    }

    @Override
    protected Channel construct(SmartCommSystem smartComm, String params) throws Exception {
        return new BluetoothStrmChannel(smartComm, params);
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
    public Set<BluetoothDevice> getBondedDevices(){
        // Returns null before onStart has stored an adapter.
        return bluetoothAdapter!=null ? bluetoothAdapter.getBondedDevices() : null;
    }
    @Override
    protected void onStop() {

    }

    @Override
    protected void onOpen() throws Exception {
        if (!bluetoothAdapter.isEnabled()) {
            Log.e("BTLayer thread", "Bluetooth is disabled");
            throw new Exception("Bluetooth is disabled");
        }

        // Android documents that an active device discovery slows down connection attempts, so
        // discovery is stopped before connect.
        bluetoothAdapter.cancelDiscovery();

        /*Two things are needed to make a connection:
        A MAC address, which we already have
        A Service ID or UUID.  In this case we are using the
        UUID for SPP.
        */
        BluetoothDevice device;
        synchronized (this) {
            device = bluetoothAdapter.getRemoteDevice(btParams.getAddress());//device MAC
        }

        if (device == null) {
            throw new Exception("No bluetooth remote device found");
        }
        // btSocket is assigned before connect, so if connect throws, onIsOpen returns false and
        // onClose still closes the half-made socket.
        btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        System.out.println("+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-");
        System.out.println(device.getAddress());
        btSocket.connect();//connection

        Thread.sleep(500);
        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++");
    }

    @Override
    protected void onClose() {
        System.out.println("-------------------------------------------------");
        try {
            if (btSocket != null) btSocket.close(); //close socket
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Clearing the field makes onIsOpen false until the next onOpen.
        btSocket = null;
    }

    @Override
    protected boolean onIsOpen() {
        return btSocket != null && btSocket.isConnected();
    }
}
