/*
 * Runs downloads on a two-thread pool and keeps one Future per task id in a LongSparseArray
 * guarded by synchronized(this). submit refuses a task whose earlier future is still live, while
 * cancelAll, cancelTask and stopTask reach the worker through the CancellableTask that
 * TaskExecutor2 builds for a DownloadCallable. Progress from workers arrives in dispatchProgress,
 * which drops the future on an ending status and passes the event to every registered
 * ProgressListener.
 */
package com.test.test.download.thread;

import android.util.Log;

import androidx.collection.LongSparseArray;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DownloadManager2 {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Always 2: the inner min is at most 2 and max raises it to 2, e.g. 8 cores give min(7, 2) = 2
     * and one core gives max(2, 0) = 2.
     */
    private static final int POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 2));
    private static DownloadManager2 instance;
    /**
     * Static and assigned in getInstance before the constructor runs, because the constructor
     * passes it to the executor; a null unit would make ThreadPoolExecutor throw.
     */
    private static TimeUnit timeUnit;
    private final ExecutorService executor; // background Executor
    /**
     * Unbounded, so the pool never grows beyond its core size and extra downloads wait here in
     * order.
     */
    private final BlockingQueue<Runnable> taskQueue =
        new LinkedBlockingQueue<>();
    private List<ProgressListener> listeners; // download listener
    private LongSparseArray<Future> futures; // downoad task

    private DownloadManager2() {

        futures = new LongSparseArray<>();
        ThreadFactory tf = new NamedThreadFactory("download");
        // Core threads may time out after 30 idle seconds, so the pool holds no threads while
        // nothing runs.
        executor = new TaskExecutor2(POOL_SIZE, POOL_SIZE, 30, timeUnit, taskQueue, tf, true);
        listeners = new CopyOnWriteArrayList<>();
    }

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    timeUnit = TimeUnit.SECONDS;
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    public boolean submit(long taskId, Callable download) {

        synchronized (this) {
            if (null == futures.get(taskId)) {
                // Through TaskExecutor2 this returns the CancellableTask from
                // DownloadCallable.newTask, which the cancel methods later detect.
                Future<?> future = executor.submit(download);
                futures.put(taskId, future);
                return true;
            } else {
                Future<?> future = futures.get(taskId);
                if (future.isDone() || future.isCancelled()) {
                    futures.remove(taskId);
                    Future<?> replacement = executor.submit(download);
                    futures.put(taskId, replacement);
                    return true;
                }
            }
        }
        // Reached only when a future for the id is still pending or running.
        return false;
    }

    /**
     * addition
     * support multiple Listeners
     */
    public synchronized void addListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void cancelAll() {
        synchronized (this) {
            // Queued tasks are removed first so none starts while the loop cancels; their futures
            // are still cancelled below.
            taskQueue.clear();
            for (int i = 0; i < futures.size(); i++) {
                Future<?> future = futures.valueAt(i);

                if (!future.isDone()) {
                    boolean res = future.cancel(true); // interrupted if running
                    Log.d("cacelAllTask", String.valueOf(res));

                }
            }
            futures.clear();
        }
    }

    public void removeFinished(long taskId) {
        synchronized (this) {
            Future<?> future = futures.get(taskId);
            if (future != null && (future.isDone() || future.isCancelled())) {
                futures.remove(taskId);
            }
        }
    }

    public boolean hasTasks() {
        // Counts finished futures as well until removeFinished or cancelAll drops them.
        return futures.size() > 0;
    }

    /**
     * Task is Running
     */
    public boolean isRunning(long taskId) {
        synchronized (this) {
            Future<?> future = futures.get(taskId);
            if (future == null) {
                return false;
            } else if (future.isDone() || future.isCancelled()) {
                return false;
            } else return true;
        }
    }

    public void cancelTask(long taskId) {
        synchronized (this) {
            Future<?> future = futures.get(taskId);
            if (future == null) {
                return;
            } else if (future.isDone()) {
                return;
            }
            // Futures of other types are left in the map untouched.
            if (future instanceof CancellableTask) {
                ((CancellableTask) future).onPause();
                futures.remove(taskId);
            }
        }
    }

    public synchronized void removeListener(ProgressListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public boolean stopTask(long taskId) {
        synchronized (this) {
            Future<?> future = futures.get(taskId);
            if (future == null) {
                return false;
            } else if (future.isDone()) {
                return false;
            }
            if (future instanceof CancellableTask) {
                // The entry is removed before onStop so the id can be submitted again at once; the
                // result tells whether call() had started.
                futures.remove(taskId);
                return ((CancellableTask) future).onStop();
            }
        }
        return false;
    }

    public void dispatchProgress(long taskId, int status, int progress, long downloaded,
                                 long totalLength, int errorCode, String tempPath) {

        // any status other than 900 and 901 ends the task, so its future is dropped
        if (status != 901 && status != 900) {
            removeFinished(taskId);
        }
        for (ProgressListener listener : listeners) {
            listener.onProgress(taskId, status, progress, downloaded, totalLength, errorCode, tempPath);
        }
    }

}
