/*
 * An int counter whose increment is locked and returns the new value.
 */
package tmax.webt.util;

public class SynchronizedInt {
    private int value;

    public SynchronizedInt(int value) {
        this.value = value;
    }

    public synchronized int increment() {
        return ++value;
    }
}
