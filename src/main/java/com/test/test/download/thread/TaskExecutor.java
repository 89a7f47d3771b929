/*
 * Process-wide holder of a single TaskExecutor2, built from the arguments 4, 4 and 30 seconds, an
 * unbounded LinkedBlockingQueue for waiting work and threads named through NamedThreadFactory;
 * execute and getExecutor both go to that one pool.
 */
package com.test.test.download.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The shared background pool for the app's tasks; downloads run on DownloadManager2's own pool.
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();

    private final TaskExecutor2 executor = new TaskExecutor2(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("task"), true);

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public Executor getExecutor() {
        return executor;
    }
}
