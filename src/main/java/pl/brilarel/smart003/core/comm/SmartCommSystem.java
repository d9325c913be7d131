/*
 * Builds devices from an XML configuration whose root is channels, where each channel element
 * names a channel type and a params string and holds zot_device elements. It then starts and stops
 * devices channel by channel. Channels call onMessageReceived when a device has data. That call
 * reaches the listener only through the ThreadSwitch, so both must be set for anything to be
 * delivered. The constructor catches any configuration error and prints it, which leaves the
 * devices built before the error in the list.
 */
package pl.brilarel.smart003.core.comm;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.devices.ZotDevice;
import pl.brilarel.smart003.core.comm.protocols.Protocol;

public class SmartCommSystem {
    private SmartCommSystemListener listener;
    private ThreadSwitch threadSwitch;
    private List<ZotDevice> devices;

    public SmartCommSystem(Reader reader) {
        devices = new LinkedList<>();
        if(reader!=null) {
            try {
                this.build(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<ZotDevice> getDevices() { return devices; }

    private void build(Reader reader) throws Exception {
        SAXBuilder saxBuilder = new SAXBuilder();
        // do not resolve external entities or DTDs from the configuration
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = saxBuilder.build(reader);
        Element rootElement = document.getRootElement();
        if(!rootElement.getName().equals("channels")) {
            throw new Exception("XML format error");
        }

        for(Element channelElement:rootElement.getChildren("channel")) {
            String chanType = channelElement.getAttributeValue("type");
            String params = channelElement.getAttributeValue("params");
            Channel channel = Channel.create(this, chanType, params);

            for(Element zotDeviceElement:channelElement.getChildren("zot_device")) {
                // A missing type attribute makes getAttribute return null, and non-numeric text
                // makes getIntValue throw; either one ends the whole build at this device.
                int devType = zotDeviceElement.getAttribute("type").getIntValue();
                String proto = zotDeviceElement.getAttributeValue("protocol");
                Protocol protocol = Protocol.create(proto, devType);
                ZotDevice zotDevice = ZotDevice.create(devType, channel, protocol, this);

                // The protocol is created before its device exists, so it is linked back to the
                // device only after the device is registered with its channel and this system.
                channel.addDevice(zotDevice);
                devices.add(zotDevice);
                protocol.setDevice(zotDevice);
            }
        }
    }

    /**
     * Channels are gathered from the devices, not stored, so a channel with no zot_device element
     * is never started or stopped; contains keeps each channel once even when it serves several
     * devices.
     */
    public List<Channel> uniqueChannels() {
        ArrayList<Channel> list = new ArrayList<>(devices.size());
        for(ZotDevice dev:devices) {
            if(!list.contains(dev.getChannel())) {
                list.add(dev.getChannel());
            }
        }
        return list;
    }

    public void start() {
        for(Channel channel:uniqueChannels()) {
            channel.start();
        }
    }

    public void stop() {
        for(Channel channel:uniqueChannels()) {
            channel.stop();
        }
    }

    public void onMessageReceived(ZotDevice device) {
        // Events that arrive before both the listener and the thread switch are set are dropped,
        // not queued.
        if(listener != null && threadSwitch!=null) {
            threadSwitch.run(()-> {
                try {
                    listener.onMessageReceived(device);
                } catch (Exception e) {
                    // A listener exception is printed here so it does not escape into the thread
                    // the switch runs the task on.
                    e.printStackTrace();
                }
            });
        }
    }

    public SmartCommSystemListener getListener() {
        return listener;
    }

    public void setListener(SmartCommSystemListener listener) {
        this.listener = listener;
    }

    public ThreadSwitch getThreadSwitch() {
        return threadSwitch;
    }

    public void setThreadSwitch(ThreadSwitch threadSwitch) {
        this.threadSwitch = threadSwitch;
    }
}
