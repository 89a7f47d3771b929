/*
 * Receives every progress or status event that DownloadManager2 dispatches for a task.
 */
package com.test.test.download.thread;

public interface ProgressListener {

    void onProgress(long taskId, int status, int progress, long downloaded, long totalLength, int errorCode, String tempPath);

}
