/*
 * Creates the pool's threads with maximum priority, an uncaught-exception handler that only logs,
 * and names built from a fixed prefix, the pool name and a counter.
 */
package com.test.test.download.thread;

import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Static, so every factory shares the numbering: the first thread here is SWAThreaddownload1
     * and numbers never restart per pool.
     */
    private static final AtomicInteger threadNumber = new AtomicInteger(1);
    private String poolName;

    public NamedThreadFactory(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(@NonNull Runnable r) {

        // Logs which thread asks for the thread; ThreadPoolExecutor often creates one on the
        // thread that submitted the task.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.e("BackgroundThreadFactory", "Main thread execution");
        } else {
            Log.e("BackgroundThreadFactory", "Non Main thread execution");
        }
        Thread th = new Thread(r);
        th.setName("SWAThread" + poolName + threadNumber.getAndIncrement());
        th.setPriority(Thread.MAX_PRIORITY);
        Log.e("BackgroundThreadFactory", th.getName() + "created");
        th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                Log.e("BackgroundThreadFactory", t.getName() + " encountered an error: " + e.getMessage());
            }
        });
        return th;
    }
}
