/*
 * Fixed array of queues indexed directly by call descriptor. Descriptors therefore run from 0 to
 * size - 1, and any other value throws ArrayIndexOutOfBoundsException. shutdown empties each
 * queue.
 */
package tmax.webt.io.queue;

import tmax.webt.WebtBuffer;
import tmax.webt.util.WebtConnectionID;

public class RQTable {
    private final RQQueue[] queues;

    public RQTable(WebtConnectionID connectionID, int size) {
        queues = new RQQueue[size];
        for (int i = 0; i < size; i++) queues[i] = new RQQueue(connectionID);
    }

    public void put(WebtBuffer buffer) {
        queues[buffer.getCallDescriptor()].put(buffer);
    }

    public RQQueue get(Integer cd) {
        return queues[cd];
    }

    public void shutdown() {
        for (RQQueue queue : queues) queue.clear();
    }
}
