/*
 * WebtException subtype raised here for socket read, write and timeout-setting failures, always
 * with code 12.
 */
package tmax.webt;

public class WebtIOException extends WebtException {
    public WebtIOException(int tperrno, String message) {
        super(tperrno, message);
    }

    public WebtIOException(int tperrno, String message, Throwable rootCause) {
        super(tperrno, message, rootCause);
    }
}
