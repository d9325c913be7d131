/*
 * Callback that receives the device whose channel just delivered data.
 */
package pl.brilarel.smart003.core.comm;

import pl.brilarel.smart003.core.comm.devices.ZotDevice;

public interface SmartCommSystemListener {
    void onMessageReceived(ZotDevice dev);
}
