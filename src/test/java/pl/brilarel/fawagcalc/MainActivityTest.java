/*
 * Robolectric tests of MainActivity with paired ZotScale devices, under the pl-rPL qualifier, so
 * labels such as "Wybierz wagę" and comma decimals apply. startOnScale pairs a scale, stores its
 * address, builds the activity and waits until the scale's display appears. Tests then tap buttons
 * or list items by label and check the screen, the stored address, the toast, or the scale's own
 * state. waitFor keeps the main looper running, because device updates reach the views only
 * through posted work.
 */
package pl.brilarel.fawagcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import pl.brilarel.stubs.AppStart;
import pl.brilarel.stubs.ScaleBluetoothDevice;
import pl.brilarel.stubs.ZotScale;

/**
 * The ScaleBluetoothDevice shadow connects Bluetooth devices to ZotScale objects; pl-rPL selects
 * the Polish strings the taps and expected texts use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleBluetoothDevice.class, qualifiers = "pl-rPL")
public class MainActivityTest {
    private ActivityController<MainActivity> app;

    private SharedPreferences prefs() {
        // Activity.getPreferences uses a file named after the activity's class, so this reads the
        // same store MainActivity writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Starts the app with the scale of AppStart.ADDRESS paired and remembered, and waits for it. */
    private ZotScale startOnScale(double mass) throws Exception {
        ZotScale scale = AppStart.pairScale(AppStart.ADDRESS, "ZOT 7");
        scale.setMass(mass);
        // commit writes before returning, so onCreate in the next line already sees the address.
        prefs().edit().putString(MainActivity.PREF_ADDRESS, AppStart.ADDRESS).commit();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Right after setup no reply has been posted yet, so the display starts empty.
        assertEquals("", text(R.id.scaleDisplay));
        // For example, mass 1.234 must show as "  1,234 kg": a width of 7 with three decimals.
        waitFor(() -> text(R.id.scaleDisplay).equals(String.format("%7.3f kg", mass)));
        return scale;
    }

    private String text(int id) {
        return ((TextView) app.get().findViewById(id)).getText().toString();
    }

    private void tap(String... labels) {
        for (String label : labels) {
            assertTrue(label, AppStart.tap(app.get(), label));
        }
    }

    /**
     * Polls for up to 10 s, running the main looper about 20 ms per round so the runOnUiThread
     * callbacks get a chance to run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppStart.runLooper(20);
        }
    }

    @After
    public void stopApp() {
        // pause stops the comm system through onPause before the activity is torn down.
        if (app != null) app.pause().stop().destroy();
    }

    @Test
    public void showsTheScalesDisplayLive() throws Exception {
        ZotScale scale = startOnScale(1.234);
        scale.setMass(2.5);
        waitFor(() -> text(R.id.scaleDisplay).equals("  2,500 kg"));
    }

    @Test
    public void pickedScaleIsConnectedAndRemembered() throws Exception {
        AppStart.pairScale("00:11:22:33:44:66", "ZOT B").setMass(3);
        startOnScale(1);
        // The list item holds the name and address, and tap matches the item containing "ZOT B".
        tap("Wybierz wagę", "ZOT B");
        waitFor(() -> text(R.id.scaleDisplay).equals("  3,000 kg"));
        assertEquals("00:11:22:33:44:66", prefs().getString(MainActivity.PREF_ADDRESS, null));
    }

    @Test
    public void noPairedScaleGivesAMessage() throws Exception {
        // With no bonded devices, chooseScale must show the toast and open no dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        tap("Wybierz wagę");
        assertEquals("Brak sparowanych wag", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keysAndMassGiveTheLine() throws Exception {
        startOnScale(2);
        tap("1", "2", "5");
        // Mass 2 kg and keys 1, 2, 5 give 1,25 zł/kg × 2 kg = 2,50 zł.
        assertEquals("*1,25 zł/kg=2,50 zł", text(R.id.lineText));
        tap("×", "3");
        // × switches to a piece count: 1,25 zł × 3 = 3,75 zł.
        assertEquals("1,25 zł/szt*3 szt=3,75 zł", text(R.id.lineText));
        tap("C", "gr", "1", ",", "5");
        // After clearing and toggling the mode, a typed comma gives 1,5 zł/kg × 2 kg = 3,00 zł.
        assertEquals("*1,5 zł/kg=3,00 zł", text(R.id.lineText));
    }

    @Test
    public void lineGoesToTheScalesLine2() throws Exception {
        ZotScale scale = startOnScale(1);
        tap("4");
        // Key 4 gives 0,04 zł/kg; with 1 kg the line on the scale must match the screen.
        waitFor(() -> scale.getLine2().equals("*0,04 zł/kg=0,04 zł"));
    }

    @Test
    public void tareAndZeroButtonsReachTheScale() throws Exception {
        ZotScale scale = startOnScale(2);
        // Tare at 2 kg makes netto 0; zero is then checked on the scale's brutto after the mass
        // changes to 2,5.
        tap("Tara");
        waitFor(() -> text(R.id.scaleDisplay).equals("  0,000 kg"));
        scale.setMass(2.5);
        tap("Zero");
        waitFor(() -> scale.getBrutto() == 0);
    }
}
