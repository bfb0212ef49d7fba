/*
 * Measures milliseconds since construction against a fixed timeout. remaining never goes below 0:
 * a 500 ms timeout read after 700 ms gives 0.
 */
package tmax.webt.util;

public class WebtTimer {
    private final long start = System.currentTimeMillis();
    private final long timeout;

    public WebtTimer(long timeout) {
        this.timeout = timeout;
    }

    public long elapsed() {
        return System.currentTimeMillis() - start;
    }

    public long remaining() {
        return Math.max(timeout - elapsed(), 0);
    }
}
