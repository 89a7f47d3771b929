package com.test.test.cache;

import androidx.annotation.NonNull;

import com.test.test.download.db.DownloadDatabase;

/**
 * This downloads one part for a DownloadTask; database writes are redirected to per-part
 * bookkeeping.
 */
public class RangeDownloadWorker extends DownloadWorker {

    private int rangeStart = 0;
    private int rangeEnd = 0;
    private DownloadTask task;


    /**
     * Constructor
     *
     * @param rangeStart range start
     * @param url        download source
     * @param filePath   destination file
     * @param taskId     database id
     */
    RangeDownloadWorker(int rangeStart, @NonNull String url, @NonNull String filePath,
                        long metadataLength, long taskId, int rangeEnd, DownloadDatabase cache, DownloadTask task) {
        super(taskId, url, filePath, metadataLength);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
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
        // At 100 the part is recorded with rangeStart and rangeEnd, and its progress is forwarded
        // to the task.
        if (progress == 100) {
            getCache().updatePartsDownloaded(taskId, this.rangeStart);
            getCache().updateFileSize(taskId, this.rangeStart, this.rangeEnd);
            int p = CacheFileUtils.percentOf(this.rangeStart, this.rangeEnd);
            task.notifyProgress(taskId, 901, p,
                    this.rangeStart, this.rangeEnd, code);
        } else {
            // completed and downloading states are not passed on
            if (status != 903 && status != 901) {
                int p = CacheFileUtils.percentOf(this.rangeStart, this.rangeEnd);
                task.notifyProgress(taskId, status, p,
                        this.rangeStart, this.rangeEnd, code);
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
