// Stand-in for the host server's thread pool, over java.util.concurrent.
package jeus.jms.common.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JMSPooledExecutor {
    private final ThreadPoolExecutor pool;

    // each task holds its thread, so tasks are handed straight to a thread, never queued
    public JMSPooledExecutor(final String name, int max, final boolean daemon) {
        final AtomicInteger count = new AtomicInteger();
        pool = new ThreadPoolExecutor(0, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(daemon);
                return thread;
            }
        });
    }

    public void createThreads(int min) {
        pool.setCorePoolSize(min);
        pool.prestartAllCoreThreads();
    }

    public int getPoolSize() {
        return pool.getPoolSize();
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void shutdownNow() {
        pool.shutdownNow();
    }
}
