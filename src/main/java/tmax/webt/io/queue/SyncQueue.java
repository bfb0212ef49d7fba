/*
 * Blocking FIFO of buffers guarded by the object's monitor. put appends a buffer and wakes every
 * waiter. get waits until take finds the first buffer matching the key, which in this class is any
 * buffer, with the deadline fixed when waiting starts. After setNetworkException, callers that
 * find no match throw that exception instead of waiting, and check never waits at all.
 */
package tmax.webt.io.queue;

import java.util.Iterator;
import java.util.LinkedList;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public class SyncQueue {
    protected final WebtConnectionID connectionID;
    private final LinkedList<WebtBuffer> buffers = new LinkedList<WebtBuffer>();
    private WebtIOException networkException;

    public SyncQueue(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
    }

    public synchronized void put(WebtBuffer buffer) {
        buffers.add(buffer);
        notifyAll();
    }

    public WebtBuffer get(WebtTimer timer) {
        return get(timer.remaining());
    }

    public WebtBuffer get(long timeout) {
        return get(timeout, 0);
    }

    public synchronized WebtBuffer check() {
        return take(0);
    }

    // waits for the first buffer that matches(key)
    protected synchronized WebtBuffer get(long timeout, int key) {
        // The deadline is set once: a 5000 ms wait woken at 3000 with nothing to take sleeps 2000
        // more, not another 5000.
        long end = System.currentTimeMillis() + timeout;
        WebtBuffer buffer;
        while ((buffer = take(key)) == null) {
            // This is checked only after take fails, so buffers already queued are still delivered
            // after a network failure.
            if (networkException != null) throw networkException;
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new WebtServiceException(13, connectionID + " queue timeout");
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new WebtServiceException(13, connectionID + " interrupted", e);
            }
        }
        return buffer;
    }

    private WebtBuffer take(int key) {
        for (Iterator<WebtBuffer> it = buffers.iterator(); it.hasNext();) {
            WebtBuffer buffer = it.next();
            if (matches(buffer, key)) {
                it.remove();
                return buffer;
            }
        }
        return null;
    }

    protected boolean matches(WebtBuffer buffer, int key) {
        return true;
    }

    public synchronized void clear() {
        buffers.clear();
    }

    public synchronized void setNetworkException(WebtIOException networkException) {
        this.networkException = networkException;
        notifyAll();
    }
}
