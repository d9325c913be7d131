/*
 * Abstract weighing device that polls its protocol driver on each bus clock tick, tracks whether
 * answers keep arriving and reports changes to SmartCommSystem. The clock calls onBusClockTick,
 * which makes the driver run its standard function. The answer path must call onMessageReceived to
 * record the reply time and clear the waiting state. Incoming bytes reach the Protocol through
 * processData, and the driver pulls follow-up messages from the listener through getNextMessage.
 */
package pl.brilarel.smart003.core.comm.devices;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.protocols.Protocol;
import pl.brilarel.smart003.core.comm.protocols.ProtocolDriver;
import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

public abstract class ZotDevice {

    private long lastQuery=0;
    private long lastAnswer=0;
    private boolean waiting=false;
    /**
     * Milliseconds to wait after an answer before the next query, and to wait for an answer before
     * querying again.
     */
    private final long queryInterval=10;
    private final long answerTimeout=3000;

    public ZotDevice(Channel channel, Protocol protocol, SmartCommSystem smartCommSystem) {
        this.channel=channel;
        this.protocol=protocol;
        this.smartCommSystem=smartCommSystem;
    }

    /**
     * Maps 6 to Zot6Device and 7 to Zot7Device; any other type throws.
     */
    public static ZotDevice create(int zotType, Channel channel, Protocol protocol, SmartCommSystem smartCommSystem) throws Exception {

        ZotDevice zot = null;

        switch (zotType) {
        case 6: {
            zot = new Zot6Device(channel, protocol, smartCommSystem);
            break;
        }
        case 7: {
            zot = new Zot7Device(channel, protocol, smartCommSystem);
            break;
        }
        default: {
            throw new Exception("Invalid device type");
        }
        }

        return zot;

    }


    public ProtocolMessage getNextMessage(ProtocolMessage lastMessage) {
        return listener==null ? null: listener.getNextMessage(lastMessage);
    }


    public Channel getChannel() {
        return channel;
    }

    public boolean processData(byte[] data, int count) {
        return protocol!=null ? protocol.process(data, count):false;
    }

    public boolean isOnline() {
        return online;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public ProtocolDriver getProtocolDriver() {
        return protocol!=null ? protocol.getProtocolDriver():null;
    }

    public ZotDeviceListener getListener() {
        return listener;
    }

    public void setListener(ZotDeviceListener listener) {
        this.listener=listener;
    }

    private ZotDeviceListener listener;
    private Channel channel;
    private Protocol protocol;
    private boolean online=false;
    private SmartCommSystem smartCommSystem;

    public void onBusClockTick() {
        long now=System.currentTimeMillis();
        // Read as (!waiting && more than 10 ms since the last answer) || (waiting && more than
        // 3000 ms since the last query). Example: an answer at 1000 ms lets a tick at 1011 send a
        // query; with no reply, the query is sent again only at about 4012. The protocol must be
        // non-null here.
        if(!waiting && (now-lastAnswer)>queryInterval || waiting && (now-lastQuery)>answerTimeout) {
            getProtocol().getProtocolDriver().standardFunction();
            lastQuery=System.currentTimeMillis();
            waiting=true;
        }
        // Online means an answer within the last 3000 ms. Because lastAnswer starts at 0, the
        // device stays offline until its first reply.
        setOnline((now-lastAnswer)<answerTimeout);
    }

    /**
     * SmartCommSystem is notified only on a change, so each online or offline transition is
     * reported once.
     */
    private void setOnline(boolean b) {
        if(b!=online) {
            online=b;
            System.out.println(online);
            smartCommSystem.onMessageReceived(this);
        }
    }

    public void onMessageReceived() {
        lastAnswer=System.currentTimeMillis();
        waiting=false;
        smartCommSystem.onMessageReceived(this);
    }

    public abstract double getBrutto();
    public abstract double getNetto();
    public abstract boolean isNettoNegative();
    public abstract boolean isOverload();
    public abstract boolean isUnderload();
    public abstract boolean isZero();

    public String getDisplay() {
        String lcd = "?";
        try {
            lcd = isOnline() ? getProtocol().getProtocolDriver().getDisplay() : "" ;
        }
        catch(Exception ex) {}
        return lcd;
    }

}
