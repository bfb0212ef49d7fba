/*
 * SyncQueue without changes, used as the per-dialogue queue in DialogueTable.
 */
package tmax.webt.io.queue;

import tmax.webt.util.WebtConnectionID;

public class DialogueQueue extends SyncQueue {
    public DialogueQueue(WebtConnectionID connectionID) {
        super(connectionID);
    }
}
