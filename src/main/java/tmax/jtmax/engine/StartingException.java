/*
 * Checked exception carrying a message and cause, used when a component cannot start.
 */
package tmax.jtmax.engine;

public class StartingException extends Exception {
    public StartingException(String message, Throwable cause) {
        super(message, cause);
    }
}
