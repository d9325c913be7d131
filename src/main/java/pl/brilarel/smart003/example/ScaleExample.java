package pl.brilarel.smart003.example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.devices.Zot7Device;
import pl.brilarel.smart003.core.comm.devices.ZotDevice;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.DisplayStatusMessage;
import pl.brilarel.smart003.core.comm.protocols.modbus.messages7.QueryX10Message;

/**
 * Example: builds a comm system from the config file given as the first argument, prints each
 * device's reading when it changes, and reads commands: tare, zero, quit, or a text for line 2.
 */
public class ScaleExample {

    public static void main(String[] args) throws Exception {
        SmartCommSystem system = new SmartCommSystem(new FileReader(args[0]));
        Map<ZotDevice, String> shown = new HashMap<>();
        // Runnable::run runs callbacks on the comm side's own thread, with no switch to another
        // thread.
        system.setThreadSwitch(Runnable::run);
        system.setListener(dev -> {
            // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
            String reading = String.format(Locale.ROOT,
                    "online=%b display='%s' netto=%.3f brutto=%.3f zero=%b minus=%b underload=%b overload=%b",
                    dev.isOnline(), dev.getDisplay(), dev.getNetto(), dev.getBrutto(), dev.isZero(),
                    dev.isNettoNegative(), dev.isUnderload(), dev.isOverload());
            if (dev instanceof Zot7Device) {
                reading += String.format(Locale.ROOT, " x10 netto=%.4f brutto=%.4f",
                        ((Zot7Device) dev).getActualNetto(), ((Zot7Device) dev).getActualBrutto());
            }
            // put returns the previous text, or null the first time, so a reading prints on first
            // sight and then only when it differs.
            if (!reading.equals(shown.put(dev, reading))) {
                // The device number is its position in getDevices, which matches the order of the
                // config.
                System.out.println("device " + system.getDevices().indexOf(dev) + ": " + reading);
            }
        });
        for (ZotDevice dev : system.getDevices()) {
            if (dev instanceof Zot7Device) {
                Zot7Device zot7 = (Zot7Device) dev;
                // after a x10 query comes the line 2 text, after anything else a x10 query
                zot7.setListener(last -> last instanceof QueryX10Message
                        ? new DisplayStatusMessage(zot7.getStatusLine()) : new QueryX10Message());
            }
        }
        system.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // A null from readLine at end of input ends the loop just as "quit" does.
        while ((line = in.readLine()) != null && !line.equals("quit")) {
            for (ZotDevice dev : system.getDevices()) {
                // Commands go to every ZOT 7 device; devices of other types are skipped.
                if (!(dev instanceof Zot7Device)) continue;
                Zot7Device zot7 = (Zot7Device) dev;
                if (line.equals("tare")) zot7.setupTare();
                else if (line.equals("zero")) zot7.setupZero();
                else zot7.setStatusLine(line);
            }
        }
        system.stop();
    }
}
