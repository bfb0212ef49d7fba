/*
 * Unchecked exception with an integer error code beside its message and cause. Here 2 marks an
 * unknown descriptor, 5 a full table, 12 an I/O or XA failure, and 13 a timeout or interrupt.
 */
package tmax.webt;

public class WebtException extends RuntimeException {
    private final int tperrno;

    public WebtException(int tperrno, String message) {
        this(tperrno, message, null);
    }

    public WebtException(int tperrno, String message, Throwable rootCause) {
        super(message, rootCause);
        this.tperrno = tperrno;
    }

    public int getTPError() {
        return tperrno;
    }

    public Throwable getRootCause() {
        return getCause();
    }
}
