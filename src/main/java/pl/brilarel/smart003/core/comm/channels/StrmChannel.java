/*
 * Stream-based channel whose writes are queued and sent by the reading thread. Each pass of
 * messageLoop sends at most one queued message, sleeps 10 ms, passes any available input to the
 * first device and sleeps 10 ms again, until the channel goes inactive. So each message takes at
 * least about 20 ms. The queue holds at most ten messages and is cleared at each open, so messages
 * still queued when the link closed are lost.
 */
package pl.brilarel.smart003.core.comm.channels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Queue;

import pl.brilarel.smart003.core.comm.SmartCommSystem;

public abstract class StrmChannel extends Channel {
    private final int queueLen = 10;
    private Queue<byte[]> msgQueue;

    public StrmChannel(SmartCommSystem smartCommSystem) {
        super(smartCommSystem);
        msgQueue = new ArrayDeque<byte[]>(queueLen);
    }

    @Override
    protected void messageLoop() throws Exception {
        byte [] buffer = new byte[255];
        synchronized (this) { msgQueue.clear(); }
        InputStream inputStream = getInputStream();
        OutputStream outputStream = getOutputStream();

        try {
            while (isActive()) {
                byte[] msg = dequeueMsg();
                if(msg!=null) {
                    outputStream.write(msg);
                    outputStream.flush();
                }
                goToSleep(10);
                // Checking available first keeps read from blocking, so the loop keeps rechecking
                // isActive and sending queued messages.
                if(inputStream.available() > 0) {
                    int cnt = inputStream.read(buffer);
                    if(cnt>0) {
                        sendToDevice(buffer,cnt);
                    }
                }
                goToSleep(10);
            }
        }
        finally {
            outputStream.close();
            inputStream.close();
        }
    }

    private synchronized void enqueueMessage(byte [] data) {
        // When the queue is full the oldest messages are dropped; e.g. an eleventh pending message
        // discards the first.
        while(msgQueue.size() >= queueLen) {
            msgQueue.poll();
        }
        msgQueue.add(data);
    }

    private synchronized byte [] dequeueMsg() {
        return msgQueue.poll();
    }

    @Override
    protected void onWrite(byte[] data) throws Exception {
        enqueueMessage(data);
    }

    void goToSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    abstract protected InputStream getInputStream() throws IOException;
    abstract protected OutputStream getOutputStream() throws IOException;
}
