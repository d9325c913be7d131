package pl.brilarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.brilarel.fawagcalc.MainActivity;

/**
 * Stand-in for Android as the app's host: runs MainActivity in Robolectric with Bluetooth on and a
 * ZOT 7 stand-in paired as "ZOT 7" (mass in kg from -Dscale.mass), taps the buttons whose labels
 * -Dtaps lists, split by '|' (a device's name picks it from the list shown), lets the main looper
 * run after each, and prints the screen's texts and the stand-in's line 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleBluetoothDevice.class, qualifiers = "pl-rPL")
public class AppStart {
    public static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        pairScale(ADDRESS, "ZOT 7").setMass(Double.parseDouble(System.getProperty("scale.mass", "1.234")));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        runLooper(2500);
        for (String label : System.getProperty("taps", "Wybierz wagę|ZOT 7").split("\\|")) {
            System.out.println("tap: " + label + (tap(app.get(), label) ? "" : " (not found)"));
            runLooper(1500);
        }
        runLooper(2500);
        System.out.println("screen: " + texts(app.get().getWindow().getDecorView()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("scale line 2: " + ScaleBluetoothDevice.scale(ADDRESS).getLine2());
        app.pause().stop().destroy();
    }

    /** Turns Bluetooth on and adds a bonded device with its scale stand-in. */
    public static ZotScale pairScale(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return ScaleBluetoothDevice.scale(address);
    }

    /** Lets the posted work of the main looper run for the given time. */
    public static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Clicks the button with that label, or the item of the shown list that holds it. */
    public static boolean tap(Activity activity, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            CharSequence[] items = shadowOf(dialog).getItems();
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().contains(label)) {
                    shadowOf(dialog).clickOnItem(i);
                    return true;
                }
            }
        }
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, new ArrayList<>())) {
            if (view instanceof TextView && !(view instanceof Button)) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
