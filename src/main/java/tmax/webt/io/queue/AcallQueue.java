/*
 * Tracks outstanding asynchronous calls by call descriptor and routes their replies. A reply to a
 * request registered with a handler goes to that handler, and the request is then forgotten. A
 * reply to a request without a handler is parked until get, getAny, check or checkAny takes it,
 * which frees the descriptor. Replies for unregistered descriptors are dropped, and cancelAll
 * turns every pending descriptor into a cancel control buffer for the caller to send.
 */
package tmax.webt.io.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public class AcallQueue {
    private final WebtConnectionID connectionID;
    /**
     * Registered descriptors; an entry stays until its reply is taken or handled, or until it is
     * cancelled.
     */
    private final Map<Integer, WebtRequest> requests = new HashMap<Integer, WebtRequest>();
    // replies by cd, in the order they came
    private final Map<Integer, WebtBuffer> replies = new LinkedHashMap<Integer, WebtBuffer>();
    /**
     * Highest descriptor handed out; it is 0 until resize is called, so registerRequest fails
     * before then.
     */
    private int max;

    public AcallQueue(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
    }

    public synchronized void resize(int max) {
        this.max = max;
    }

    public synchronized WebtRequest registerRequest(WebtMessageHandler handler) throws WebtServiceException {
        // Picks the lowest free descriptor: with max 3 and descriptors 1 and 3 in use, the new
        // request gets 2.
        for (int cd = 1; cd <= max; cd++) {
            if (!requests.containsKey(cd)) {
                WebtRequest request = new WebtRequest(cd, handler);
                requests.put(cd, request);
                return request;
            }
        }
        throw new WebtServiceException(5, connectionID + " too many acalls : " + max);
    }

    public void put(WebtBuffer buffer) {
        int cd = buffer.getCallDescriptor();
        WebtRequest request;
        synchronized (this) {
            request = requests.get(cd);
            // a reply to a cancelled request is dropped
            if (request == null) return;
            if (request.handler == null) {
                replies.put(cd, buffer);
                notifyAll();
                return;
            }
            requests.remove(cd);
        }
        // The handler is called outside the lock, so a slow handler doesn't block other threads
        // using the queue.
        request.handler.handleMessage(buffer);
    }

    public synchronized WebtBuffer get(int cd, WebtTimer timer) throws WebtServiceException {
        WebtBuffer buffer;
        while ((buffer = check(cd)) == null) await(timer);
        return buffer;
    }

    public synchronized WebtBuffer getAny(WebtTimer timer) throws WebtServiceException {
        WebtBuffer buffer;
        while ((buffer = checkAny()) == null) await(timer);
        return buffer;
    }

    private void await(WebtTimer timer) throws WebtServiceException {
        // wait(left) returns on notifyAll from put or after left ms, and the caller's loop then
        // asks the timer again.
        long left = timer.remaining();
        if (left <= 0) throw new WebtServiceException(13, connectionID + " acall timeout");
        try {
            wait(left);
        } catch (InterruptedException e) {
            throw new WebtServiceException(13, connectionID + " interrupted", e);
        }
    }

    public synchronized WebtBuffer check(int cd) throws WebtServiceException {
        if (!requests.containsKey(cd)) throw new WebtServiceException(2, connectionID + " invalid cd : " + cd);
        WebtBuffer buffer = replies.remove(cd);
        if (buffer != null) requests.remove(cd);
        return buffer;
    }

    public synchronized WebtBuffer checkAny() {
        Iterator<Integer> it = replies.keySet().iterator();
        // The first key is the oldest reply, since LinkedHashMap keeps insertion order.
        return it.hasNext() ? check(it.next()) : null;
    }

    public void cancel(WebtRequest request) {
        cancel(request.cd());
    }

    public synchronized void cancel(int cd) {
        requests.remove(cd);
        replies.remove(cd);
    }

    public synchronized List cancelAll() {
        List<WebtBuffer> messages = new ArrayList<WebtBuffer>();
        for (Integer cd : requests.keySet()) {
            // Each buffer is type 4 with the descriptor set; the queue is cleared afterwards, so
            // late replies are dropped by put.
            WebtBuffer buffer = new WebtControlBuffer(4);
            buffer.getHeader().setSvciCd(cd);
            messages.add(buffer);
        }
        clear();
        return messages;
    }

    public synchronized void clear() {
        requests.clear();
        replies.clear();
    }
}
