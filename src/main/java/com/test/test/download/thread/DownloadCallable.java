/*
 * Wraps one download in a Callable that DownloadManager2's executor runs, choosing DownloadTask
 * for M3U8 items and otherwise a DownloadWorker that moves its file to MediaStore. newTask gives
 * the executor a CancellableTask whose pause, stop and cancel paths set the worker's state and
 * cancel flag as well as cancelling the future. Progress from the worker comes back through
 * onProgress and is passed on to the manager, which is held only weakly.
 */
package com.test.test.download.thread;

import android.content.Context;
import android.util.Log;

import com.test.test.cache.DownloadTask;
import com.test.test.cache.DownloadWorker;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.DownloadType;

import java.lang.ref.WeakReference;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadCallable implements FutureProvidingCallable {
    private DownloadWorker worker;
    private WeakReference<DownloadManager2> listenerRef;
    /**
     * Set when call() begins, so a cancel that comes before it can report the failure itself.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    public DownloadCallable(Context context, DownloadItem download, DownloadManager2 listener) {

        if (DownloadType.M3U8.ordinal() == download.getType()) {
            worker = new DownloadTask(download, context, this);
        } else {
            worker = new DownloadWorker(download, context, this, true);
        }
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public RunnableFuture newTask() {
        return new CancellableTask<Object>(this) {
            @Override
            public void onPause() {
                // super.cancel skips the cancel override below, so pausing sends no notifyFailed.
                super.cancel(true);
                // pause() sets state 1 before cancel(), so handleError reports the task as
                // paused.
                DownloadCallable.this.pause();
            }

            @Override
            public boolean onStop() {
                super.cancel(true);
                DownloadCallable.this.stop();
                // Tells the caller whether the download had started before it was stopped.
                return started.get();
            }

            @Override
            public boolean cancel(boolean mayInterrupt) {
                cancelWorker();
                return super.cancel(mayInterrupt);
            }
        };
    }

    public void cancelWorker() {
        worker.cancel();
        // A worker that never ran has no download() to report through handleError, so the failure
        // is sent from here.
        if (!started.get()) {
            worker.notifyFailed();
        }
    }

    @Override
    public Object call() throws Exception {
        try {
            started.set(true);
            worker.download();
        } catch (Exception e) {
            Log.d("exception", e.getMessage());
        }
        return null;
    }

    public void pause() {
        worker.setState(1);
        worker.cancel();
    }

    public void stop() {
        worker.setState(2);
        worker.cancel();
    }

    public void onProgress(long taskId, int status, int progress, long downloaded, long totalLength, int errorCode, String tempPath) {
        if (listenerRef.get() != null) {
            listenerRef.get().dispatchProgress(taskId, status, progress, downloaded, totalLength, errorCode, tempPath);
        }
    }
}
