/*
 * Maps dialogue indexes to their own queues and routes incoming buffers by call descriptor.
 * register is refused once the table holds maxDialogues entries, and that limit is 0 until set.
 * put fails with code 2 for an unknown descriptor. shutdown empties the table, then runs the
 * callback for each former index. setNetworkException wakes every queue's waiters with the given
 * failure.
 */
package tmax.webt.io.queue;

import java.util.HashMap;
import java.util.Map;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.WebtConnectionID;

public class DialogueTable {
    public interface Shutdown {
        void shutdown(int index);
    }

    private final WebtConnectionID connectionID;
    private final Map<Integer, DialogueQueue> dialogues = new HashMap<Integer, DialogueQueue>();
    private int maxDialogues;

    public DialogueTable(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
    }

    public synchronized void setMaxDialogues(int maxDialogues) {
        this.maxDialogues = maxDialogues;
    }

    public synchronized DialogueQueue register(int index, boolean send) throws WebtServiceException {
        if (dialogues.size() >= maxDialogues)
            throw new WebtServiceException(5, connectionID + " too many dialogues : " + maxDialogues);
        DialogueQueue queue = new DialogueQueue(connectionID);
        // An index already present gets a new queue in place of the old one.
        dialogues.put(index, queue);
        return queue;
    }

    public void put(WebtBuffer buffer) throws WebtServiceException {
        DialogueQueue queue;
        synchronized (this) {
            queue = dialogues.get(buffer.getCallDescriptor());
        }
        if (queue == null)
            throw new WebtServiceException(2, connectionID + " no dialogue : " + buffer.getCallDescriptor());
        // The buffer is queued outside the table lock, so the table isn't held while waiters wake.
        queue.put(buffer);
    }

    public synchronized void unregister(int index) {
        dialogues.remove(index);
    }

    public void shutdown(Shutdown shutdown) {
        Integer[] indexes;
        synchronized (this) {
            indexes = dialogues.keySet().toArray(new Integer[0]);
            dialogues.clear();
        }
        // Callbacks run on a snapshot after the lock is released, so they may call back into the
        // table.
        for (Integer index : indexes) shutdown.shutdown(index);
    }

    public synchronized void setNetworkException(WebtIOException networkException) {
        for (DialogueQueue queue : dialogues.values()) queue.setNetworkException(networkException);
    }
}
