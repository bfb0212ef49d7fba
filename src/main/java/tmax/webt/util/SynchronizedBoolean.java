/*
 * A boolean, false at first, with a locked compare-and-set: commit changes it only when it equals
 * expect.
 */
package tmax.webt.util;

public class SynchronizedBoolean {
    private boolean value;

    public synchronized boolean commit(boolean expect, boolean update) {
        if (value != expect) return false;
        value = update;
        return true;
    }

    public synchronized boolean get() {
        return value;
    }
}
