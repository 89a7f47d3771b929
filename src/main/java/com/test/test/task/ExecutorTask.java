/*
 * Forwards a wrapped Runnable to the shared TaskExecutor when run, so the calling thread only
 * schedules it.
 */
package com.test.test.task;

import com.test.test.download.thread.TaskExecutor;

public class ExecutorTask implements Runnable {

    private Runnable task = null;

    public ExecutorTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        TaskExecutor.getInstance().execute(task);
    }
}
