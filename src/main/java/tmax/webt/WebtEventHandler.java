/*
 * Callback for events, given a type, a buffer, a length and flags; ExecutableEventHandler forwards
 * to it.
 */
package tmax.webt;

public interface WebtEventHandler {
    void handleEvent(int type, WebtBuffer buffer, int len, int flags);
}
