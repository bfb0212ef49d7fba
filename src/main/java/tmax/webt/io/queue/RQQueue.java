/*
 * SyncQueue without changes, one per slot in RQTable.
 */
package tmax.webt.io.queue;

import tmax.webt.util.WebtConnectionID;

public class RQQueue extends SyncQueue {
    public RQQueue(WebtConnectionID connectionID) {
        super(connectionID);
    }
}
