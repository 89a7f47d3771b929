/*
 * ThreadPoolExecutor that lets a FutureProvidingCallable supply its own RunnableFuture, so submit
 * returns that object and callers can cast it back.
 */
package com.test.test.download.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor2 extends ThreadPoolExecutor {

    public TaskExecutor2(
        int corePoolSize,
        int maximumPoolSize,
        long keepAliveTime,
        TimeUnit timeUnit,
        BlockingQueue<Runnable> workQueue,
        ThreadFactory threadFactory, boolean allowCoreTimeOut
    ) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory);
        // Called after super because it changes the built pool; it throws if the keep-alive time
        // is not positive.
        allowCoreThreadTimeOut(allowCoreTimeOut);
    }

    @Override
    protected RunnableFuture newTaskFor(Callable callable) {
        if (callable instanceof FutureProvidingCallable) {
            return ((FutureProvidingCallable) callable).newTask();
        }
        // Any other callable gets the plain FutureTask.
        return super.newTaskFor(callable);
    }
}
