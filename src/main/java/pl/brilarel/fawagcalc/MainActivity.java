/*
 * Connects to one scale described by an XML config built from a remembered Bluetooth address,
 * mirrors the scale's display, and runs a keypad-driven price line that is also sent to the scale.
 * onCreate registers the "bluetooth" channel type, builds the SmartCommSystem from the config, and
 * takes its first device. Device updates arrive on the UI thread, feed the mass into displayLine
 * and call refresh. Key presses go through key(), which changes displayLine and then calls
 * refresh. The link runs between onResume and onPause, and chooseScale saves a newly picked
 * address and reopens the channel on it.
 */
package pl.brilarel.fawagcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.brilarel.fawagcalc.comm.BluetoothStrmChannel;
import pl.brilarel.fawagcalc.displays.DisplayLine;
import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.devices.Zot7Device;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.DisplayStatusMessage;

/**
 * Price calculator on a ZOT 7 scale connected over Bluetooth: shows the scale's display and the
 * calculator line, and keeps that line on the scale's display line 2.
 */
public class MainActivity extends Activity {

    /**
     * Preference key for the chosen scale's Bluetooth address; onCreate reads it and chooseScale
     * writes it.
     */
    static final String PREF_ADDRESS = "address";
    /**
     * One bluetooth channel whose params (%s) are the address, holding one ZOT type 7 modbus
     * device, so getDevices().get(0) in onCreate is that device.
     */
    static final String CONFIG = "<channels><channel type=\"bluetooth\" params=\"%s\">"
            + "<zot_device type=\"7\" protocol=\"modbus\"/></channel></channels>";
    /**
     * Index i holds the view id of the key for digit i; the loop in onCreate depends on this
     * order.
     */
    static final int[] DIGIT_KEYS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    private SmartCommSystem smartCommSystem;
    private Zot7Device scale;
    private BluetoothStrmChannel channel;
    /**
     * The calculator line whose text refresh shows in lineText and passes to the scale as its
     * status line.
     */
    private final DisplayLine displayLine = new DisplayLine("gr");
    private TextView scaleDisplay;
    private TextView lineText;

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal text, so 1.005 rounds half up
     * to 1.01 instead of following the slightly lower binary value to 1.00.
     */
    public static double toCurrency(double val) {
        return BigDecimal.valueOf(val).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scaleDisplay = findViewById(R.id.scaleDisplay);
        lineText = findViewById(R.id.lineText);

        // Must come before the config is parsed, because the config names this channel type, and a
        // config with an unknown type builds no device (see ConfigRulesTest), leaving get(0)
        // nothing to return.
        Channel.addChannel("bluetooth", new BluetoothStrmChannel());
        String address = getPreferences(MODE_PRIVATE).getString(PREF_ADDRESS, "");
        smartCommSystem = new SmartCommSystem(new StringReader(String.format(CONFIG, address)));
        scale = (Zot7Device) smartCommSystem.getDevices().get(0);
        channel = (BluetoothStrmChannel) scale.getChannel();
        scale.setListener(lastMessage -> new DisplayStatusMessage(scale.getStatusLine()));
        // Callbacks are posted with runOnUiThread, which lets the listeners below touch views.
        smartCommSystem.setThreadSwitch(this::runOnUiThread);
        smartCommSystem.setListener(dev -> {
            displayLine.setMass(dev.getNetto());
            refresh();
        });

        // digit is a final copy of i so each lambda captures its own value.
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            final int digit = i;
            findViewById(DIGIT_KEYS[i]).setOnClickListener(v -> key(() -> displayLine.insertDigit(digit)));
        }
        findViewById(R.id.keyComma).setOnClickListener(v -> key(displayLine::insertComma));
        findViewById(R.id.keyMult).setOnClickListener(v -> key(displayLine::insertMult));
        findViewById(R.id.keyClear).setOnClickListener(v -> key(displayLine::clear));
        ToggleButton mode = findViewById(R.id.mode);
        mode.setOnCheckedChangeListener((v, gr) -> key(() -> displayLine.setMode(gr ? "gr" : "zł")));
        // Tare and zero go straight to the scale; their effect appears only when the device next
        // reports.
        findViewById(R.id.tare).setOnClickListener(v -> scale.setupTare());
        findViewById(R.id.zero).setOnClickListener(v -> scale.setupZero());
        findViewById(R.id.chooseScale).setOnClickListener(v -> chooseScale());
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The comm system runs only while the activity is in the foreground; onPause stops it.
        smartCommSystem.start();
    }

    @Override
    protected void onPause() {
        smartCommSystem.stop();
        super.onPause();
    }

    private void key(Runnable action) {
        action.run();
        refresh();
    }

    private void refresh() {
        scaleDisplay.setText(scale.getDisplay());
        lineText.setText(displayLine.getText());
        // The scale listener set in onCreate sends this text with its next DisplayStatusMessage.
        scale.setStatusLine(displayLine.getText());
    }

    private void chooseScale() {
        Set<BluetoothDevice> bonded = channel.getBondedDevices();
        // With a null or empty bonded set, a toast is shown and no dialog opens.
        if (bonded == null || bonded.isEmpty()) {
            Toast.makeText(this, R.string.no_scales, Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied into a list so the dialog's which index maps back to the same device that item i
        // was built from.
        List<BluetoothDevice> devices = new ArrayList<>(bonded);
        String[] items = new String[devices.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_scale)
                .setItems(items, (dialog, which) -> {
                    String address = devices.get(which).getAddress();
                    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                    // apply saves in the background; the next onCreate reads this address.
                    editor.putString(PREF_ADDRESS, address).apply();
                    // The existing channel is pointed at the new address and reopened, without
                    // rebuilding the comm system.
                    channel.setParams(address);
                    channel.reopen();
                })
                .show();
    }
}
