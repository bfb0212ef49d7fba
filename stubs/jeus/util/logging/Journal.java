// Stand-in for the host server's logger, over java.util.logging.
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Journal {
    private final Logger logger;

    public Journal(String name) {
        logger = Logger.getLogger(name);
    }

    public void log(String message) {
        logger.fine(message);
    }

    public void log(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    public void debug(String message) {
        logger.finer(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.log(Level.INFO, message, t);
    }

    // levels are java.util.logging's values: 500 is FINE
    public boolean isLoggable(int level) {
        return logger.isLoggable(Level.parse(String.valueOf(level)));
    }
}
