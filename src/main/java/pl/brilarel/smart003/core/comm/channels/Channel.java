/*
 * Base class for links that carry bytes between the program and its devices. start calls the
 * subclass start hook and then launches a reading thread. That thread opens the link, runs the
 * subclass messageLoop until it ends, closes the link and retries after one second. start also
 * launches a timer that ticks the first device every 10 ms. Both incoming bytes and clock ticks go
 * only to the first registered device, and both lock the shared SmartCommSystem, so they never
 * overlap. Channel types are prototype instances in a static registry; create looks one up by name
 * and asks it to construct a configured channel.
 */
package pl.brilarel.smart003.core.comm.channels;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.devices.ZotDevice;

public abstract class Channel {

    /**
     * Maps a type name to a prototype whose construct builds real channels; "serial" is registered
     * here, and addChannel can add or replace entries.
     */
    private static Map<String,Channel> channelMap = new HashMap<>(10);

    static {
        channelMap.put("serial",new SerialStrmChannel());
    }

    private List<ZotDevice> devices = new LinkedList<>();
	private Timer busClock;
    private volatile boolean threadAlive;
    /**
     * Set when a write fails; while it is set isActive is false, so the message loop ends and the
     * link is closed and reopened.
     */
    private volatile boolean ioError;
    private volatile Thread readingThread;
    /**
     * Set by reopen and cleared at the start of each reading-loop pass; while it is set isActive
     * is false, so the link is closed and opened again.
     */
    private volatile boolean reopenFlag = false;
    private SmartCommSystem smartCommSystem;


    public Channel(SmartCommSystem smartCommSystem) {
        this.smartCommSystem = smartCommSystem;
    }

    public static void addChannel(String key, Channel channel) {
        channelMap.put(key,channel);
    }

    public static Channel create(SmartCommSystem system, String type, String params) throws Exception {
        Channel ch = channelMap.get(type);
        if(ch==null) throw new Exception("Invalid channel type");
        return ch.construct(system, params);
    }

    public void start() {
        try {
            onStart();
        } catch (Exception e1) {
            System.out.println("Channel won't start");
            // When onStart fails, neither the reading thread nor the clock is created.
            return;
        }
        // The null checks stop a second start without an intervening stop from creating a second
        // thread or timer.
        if (readingThread == null) {
            threadAlive = true;
            readingThread = new Thread(() -> {
                Channel.this.readingThreadProc();
                System.out.println("Reading thread finished");
            });
            readingThread.start();
        }
        if (busClock == null) {
            busClock = new Timer();
            busClock.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized (smartCommSystem) {
                        try {
                            if (!devices.isEmpty()) {
                                devices.get(0).onBusClockTick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1000, 10);
        }
    }

    public void stop() {
        if (busClock!=null) {
            busClock.cancel();
            busClock = null;
        }

        if (readingThread!=null) {
            // Clearing threadAlive ends both isActive and the retry loop; join blocks until the
            // thread checks the flag again, which can take up to the one-second retry sleep.
            threadAlive = false;
            try {
                readingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readingThread = null;
        }

        try {
            onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(byte [] data) {
        // Writes made while the link is closed, after a failed write or while a reopen is pending
        // are dropped without notice.
        if(isActive()) {
            try {
                onWrite(data);
            } catch (Exception e) {
                ioError = true;
                e.printStackTrace();
            }
        }
    }

    public void reopen() {
        reopenFlag = true;
    }
    public void addDevice(ZotDevice device) {
        devices.add(device);
    }

    abstract protected Channel construct(SmartCommSystem system, String params) throws Exception;

    abstract protected void onStart() throws Exception;

    abstract protected void onStop();

    abstract protected void onWrite(byte [] data) throws Exception;

    abstract protected void onOpen() throws Exception;

    abstract protected void onClose();

    abstract protected boolean onIsOpen();

    abstract protected void messageLoop() throws Exception;

    private void readingThreadProc() {
        while (threadAlive) {
            // Both flags are reset before each attempt, so a failure or reopen request affects
            // only the current open.
            ioError = false;
            reopenFlag = false;
            try {
                open();
                messageLoop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close runs even when open or messageLoop threw, so a half-opened link is released
            // before the retry.
            try{
                close();
            } catch (Exception e) {
            }
            if (threadAlive) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void open() throws Exception {
        onOpen();
    }

    private void close() {
        onClose();
    }

    private boolean isOpen() {
        boolean ret = false;
        try {
            // Any exception from the subclass check counts as closed.
            ret = onIsOpen();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    protected void sendToDevice(byte [] data, int len) {
        // Locks the system so data processing never overlaps a clock tick of any channel that
        // shares this system.
        synchronized (smartCommSystem) {
            try {
                if(!devices.isEmpty()) {
                    devices.get(0).processData(data, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isActive() {
        return threadAlive && isOpen() && !ioError && !reopenFlag;
    }
}
