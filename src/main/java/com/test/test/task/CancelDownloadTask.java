/*
 * Cancels a stored download. It looks up the record by id, deletes the record, removes the partial
 * file (and, for M3U8 downloads, the temporary folder), then notifies InProgressActivity. Each
 * step runs only if the one before it succeeded, and any exception ends the task silently.
 */
package com.test.test.task;

import com.test.test.download.DownloadUtils;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.DownloadType;
import com.test.test.cache.CacheFileUtils;
import com.test.test.cache.DownloadEnvironment;
import com.test.test.v1.downloader.activity.InProgressActivity;

public class CancelDownloadTask extends WeakTask<InProgressActivity> {

    private DownloadEnvironment store;
    private long downloadId;

    public CancelDownloadTask(InProgressActivity inProgressActivity, DownloadEnvironment downloadStore, long downloadID) {
        super(inProgressActivity);
        store = downloadStore;
        downloadId = downloadID;
    }

    @Override
    public void run() {

        try {
            // Retrieve the request from the database and return if it is null.
            DownloadItem downloadItem = store.getCache().getRequest(downloadId);
            // The item is read before deletion because its file path and type are still needed
            // after the record is gone.
            if (downloadItem == null) {
                return;
            }

            // Delete the database request and stop if that failed.
            boolean successfulDeleteRequest = store.getCache().deleteRequest(downloadId);
            if (!successfulDeleteRequest) {
                return;
            }

            // Remove the temporary files of an M3U8 download.
            boolean isM3u8 = downloadItem.getType() == DownloadType.M3U8.ordinal();
            if (isM3u8) {
                CacheFileUtils.deleteRecursively(CacheFileUtils.tempFileFor(downloadItem.getFilePath(), downloadItem.getId()));
            }

            // Delete the partially downloaded file.
            CacheFileUtils.deleteFile(downloadItem.getFilePath());

            InProgressActivity target = getTarget();
            if (DownloadUtils.isActivityAlive(target)) {
                // The activity receives the download id with status 905, zeroed progress values
                // and -1.
                target.onProgress(downloadId, 905, 0, 0L, 0L, -1, null);
            }
        } catch (Throwable ignore) {
        }

    }
}
