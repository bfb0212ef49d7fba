/*
 * Runs each submitted task on its own new daemon thread, so pending tasks don't keep the JVM
 * alive. Events are forwarded to an optional handler and dropped when none is set.
 */
package tmax.webt.io;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;

public class ExecutableEventHandler {
    private WebtEventHandler handler;

    public void execute(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    public void setEventHandler(WebtEventHandler handler) {
        this.handler = handler;
    }

    public void handleEvent(int type, WebtBuffer buffer, int len, int flags) {
        if (handler != null) handler.handleEvent(type, buffer, len, flags);
    }
}
