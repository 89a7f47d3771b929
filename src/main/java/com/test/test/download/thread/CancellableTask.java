/*
 * FutureTask with pause and stop hooks, which DownloadManager2 calls on any stored future of this
 * type.
 */
package com.test.test.download.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class CancellableTask<T> extends FutureTask<T> {

    public CancellableTask(Callable<T> tCallable) {
        super(tCallable);
    }

    protected abstract void onPause();

    protected abstract boolean onStop();
}
