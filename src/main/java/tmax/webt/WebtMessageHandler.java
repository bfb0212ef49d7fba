/*
 * Callback that AcallQueue.put calls, outside the queue's lock, with the reply to a request
 * registered with it.
 */
package tmax.webt;

public interface WebtMessageHandler {
    void handleMessage(WebtBuffer reply);
}
