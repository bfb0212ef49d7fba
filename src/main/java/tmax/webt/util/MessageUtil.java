/*
 * Loads numbered texts once from messages.properties next to the class. getText formats one with
 * MessageFormat after the connection id. An unknown code gives "message" and the code, as "[g-1]
 * message 42".
 */
package tmax.webt.util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class MessageUtil {
    private static final Properties messages = new Properties();

    static {
        try {
            messages.load(MessageUtil.class.getResourceAsStream("messages.properties"));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getText(WebtConnectionID connectionID, int code, Object... args) {
        return connectionID + " " + MessageFormat.format(messages.getProperty(String.valueOf(code), "message " + code), args);
    }
}
