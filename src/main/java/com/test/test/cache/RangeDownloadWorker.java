package com.test.test.cache;

import androidx.annotation.NonNull;

import com.test.test.download.db.DownloadDatabase;

/**
 * This downloads one part for a DownloadTask; database writes are redirected to per-part
 * bookkeeping.
 */
public class RangeDownloadWorker extends DownloadWorker {

    private int chunkIndex = 0;
    private int chunkCount = 0;
    private DownloadTask task;


    /**
     * Constructor
     *
     * @param chunkIndex 1-based number of this part
     * @param url        download source
     * @param filePath   destination file
     * @param taskId     database id
     */
    RangeDownloadWorker(int chunkIndex, @NonNull String url, @NonNull String filePath,
                        long metadataLength, long taskId, int chunkCount, DownloadDatabase cache, DownloadTask task) {
        super(taskId, url, filePath, metadataLength);
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.cache = cache;
        this.task = task;

    }

    @Override
    protected boolean updateCache(long taskId, long size, long totalSize) {
        // Per-chunk size writes are skipped; notifyProgress records the part when it completes.
        return true;
    }

    @Override
    protected void newTask() {
    }

    @Override
    protected int getState() {
        // State comes from the owning DownloadTask, so pausing or stopping the task reaches every
        // part.
        return task.getState();
    }

    @Override
    protected void notifyProgress(long taskId, int status, int progress, long downloaded,
                                  long totalLength, int code) {
        // At 100 the part is recorded with chunkIndex and chunkCount, and its progress is forwarded
        // to the task.
        if (progress == 100) {
            getCache().updatePartsDownloaded(taskId, this.chunkIndex);
            getCache().updateFileSize(taskId, this.chunkIndex, this.chunkCount);
            int percent = CacheFileUtils.percentOf(this.chunkIndex, this.chunkCount);
            task.notifyProgress(taskId, 901, percent,
                    this.chunkIndex, this.chunkCount, code);
        } else {
            // completed and downloading states are not passed on
            if (status != 903 && status != 901) {
                int percent = CacheFileUtils.percentOf(this.chunkIndex, this.chunkCount);
                task.notifyProgress(taskId, status, percent,
                        this.chunkIndex, this.chunkCount, code);
            }
        }
    }

    @Override
    protected boolean reportStatus(long taskId, int status, int code) {
        // 903 is never stored for a part; returning true lets the completion path continue.
        if (status != 903) {
            return super.reportStatus(taskId, status, code);
        }
        return true;
    }

    @Override
    protected void deleteCachedFile() {

    }

}
