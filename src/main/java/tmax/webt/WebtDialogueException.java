/*
 * WebtException subtype with identical constructors, so a catch clause can single it out by type.
 */
package tmax.webt;

public class WebtDialogueException extends WebtException {
    public WebtDialogueException(int tperrno, String message) {
        super(tperrno, message);
    }

    public WebtDialogueException(int tperrno, String message, Throwable rootCause) {
        super(tperrno, message, rootCause);
    }
}
