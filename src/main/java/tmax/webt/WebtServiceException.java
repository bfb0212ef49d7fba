/*
 * WebtException subtype raised here for timeouts, interruptions, exhausted call or dialogue slots
 * and unknown descriptors.
 */
package tmax.webt;

public class WebtServiceException extends WebtException {
    public WebtServiceException(int tperrno, String message) {
        super(tperrno, message);
    }

    public WebtServiceException(int tperrno, String message, Throwable rootCause) {
        super(tperrno, message, rootCause);
    }
}
