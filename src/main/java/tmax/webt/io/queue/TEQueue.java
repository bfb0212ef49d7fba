/*
 * SyncQueue that hands a buffer only to a dialogue whose userId equals the value TEUtil derives
 * from the buffer's call descriptor. The inherited get(long) and check pass key 0, so they take
 * only buffers whose derived value is 0.
 */
package tmax.webt.io.queue;

import tmax.webt.WebtBuffer;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public class TEQueue extends SyncQueue {
    public TEQueue(WebtConnectionID connectionID) {
        super(connectionID);
    }

    public WebtBuffer get(TEDialogue dial, WebtTimer timer) {
        return get(timer.remaining(), dial.userId);
    }

    protected boolean matches(WebtBuffer buffer, int userId) {
        return TEUtil.getDIDFromDIDFUNCQ(buffer.getCallDescriptor()) == userId;
    }
}
