/*
 * Makes non-daemon pool threads named "jz_thread_pool->1", "->2" and so on, in the security
 * manager's thread group or else the creating thread's. Each thread sets the Android priority
 * passed to the constructor before running its task.
 */
package com.lormevio.accounting.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class JzThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private int priority;

    public JzThreadFactory(int priority) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.priority = priority;
    }

    @Override
    public Thread newThread(@android.support.annotation.NonNull final Runnable runnable) {
        String threadName = "jz_thread_pool->" + threadNumber.getAndIncrement();
        Thread thread = new Thread(group, new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread, so myTid() and setThreadPriority(int) both act on that
                // thread; the priority is changed only when it differs.
                if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != priority) {
                    android.os.Process.setThreadPriority(priority);
                }
                runnable.run();
            }
        }, threadName, 0);

        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        return thread;
    }

}
