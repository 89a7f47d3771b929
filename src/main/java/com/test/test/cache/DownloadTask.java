/*
 * Downloads a chunked media resource into one file: a loaded plan lists the chunks, each chunk is
 * fetched by its own RangeDownloadWorker into a temp file, and the temp files are appended in plan
 * order to the target file. Progress is counted in chunks and read back from the cache's chunk
 * record, so on a rerun chunks already counted are not fetched again, but their temp files are
 * still merged. download drives setup and the chunk loop, finishDownload merges, cleans up and
 * reports completion, and reportFailure and discardPartialFile cover the error paths. Status codes
 * and progress go out through the inherited reportStatus and notifyProgress.
 */
package com.test.test.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.thread.DownloadCallable;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.chunk.ChunkPlan;
import com.test.test.media.download.model.chunk.ChunkRecord;
import com.test.test.media.download.model.chunk.ChunkSource;
import com.test.test.media.download.model.chunk.ChunkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask extends DownloadWorker {

    /**
     * The cache is the shared DownloadDatabase instance, obtained from the application context
     * rather than the context passed in.
     */
    public DownloadTask(final DownloadItem download, final Context context, final DownloadCallable listener) {
        super(download, context, listener, false);
        this.cache = DownloadDatabase.getInstance(context.getApplicationContext());
    }

    /**
     * Progress is sent only when the status update is accepted; with a chunk record the percent
     * counts chunks, e.g. 3 of 12 gives 25, and without one the byte-based progress fields are
     * sent.
     */
    private void reportFailure(ChunkRecord record) {
        if (this.reportStatus(taskId, 904, -1)) {
            if (record != null) {
                int percent = CacheFileUtils.percentOf(record.getDownloadedCount(), record.getChunkCount());
                this.notifyProgress(taskId, 904, percent, record.getDownloadedCount(), record.getChunkCount(), -1);
            } else {
                this.notifyProgress(taskId, 904, progress, downloaded, totalLength, -1);
            }
        }
    }

    /**
     * On success the progress sent is fixed at 100 with counts of 1 of 1; the return value decides
     * whether finishDownload goes on to update the size and call completeCache.
     */
    private boolean markComplete() {
        final boolean reported = this.reportStatus(taskId, 903, -1);
        if (reported) {
            this.notifyProgress(taskId, 903, 100, 1L, 1L, -1);
        }

        return reported;
    }

    /**
     * Chunk indexes start at 1; with file "/d/out.mp4", task 7 and chunk 3 named "seg.ts", the
     * temp path is "/d/7/vd_7_3_seg.ts.nomedia", inside the directory that tempFileFor also
     * returns.
     */
    private RangeDownloadWorker createChunkTask(final ChunkSource source, final int index, final String planUrl, final int maxParts) {
        String masterFullName = ChunkUtils.resolveChunkUrl(source.getLocation().toString(), planUrl);
        String masterFileName = Uri.parse(masterFullName).getLastPathSegment();
        File destination = new File(filePath);
        File tempDir = new File(destination.getParentFile(), String.valueOf(taskId));
        File tempChunkFile = new File(tempDir,
                String.format("vd_%s_%s_%s.nomedia", taskId, index, masterFileName));
        String tempChunkPath = tempChunkFile.getAbsolutePath();
        return new RangeDownloadWorker(index, masterFullName, tempChunkPath, this.totalLength, this.taskId, maxParts, this.cache, this);
    }

    /**
     * Stores the final file length as both the downloaded and the total byte count; any failure is
     * ignored so that it cannot affect the completion already reported.
     */
    private void updateFileSize() {
        try {
            File toChange = new File(this.filePath);
            if (toChange.exists()) {
                long fileLen = toChange.length();
                this.updateCache(this.taskId, fileLen, fileLen);
            }
        } catch (Throwable th) {
            // Suppress all errors
        }
    }

    /**
     * Runs after mergeChunks has removed every chunk file it copied, so this clears leftovers; the
     * task directory is removed only when the final file exists, and File.delete succeeds on it
     * only once it is empty.
     */
    private void deleteChunks(List<RangeDownloadWorker> workerList) {
        for (RangeDownloadWorker worker : workerList) {
            File temp = new File(worker.filePath);
            if (temp.exists()) {
                temp.delete();
            }
        }

        File toDelete = new File(this.filePath);
        if (toDelete.exists()) {
            File tempDirToDelete = new File(toDelete.getParentFile(), String.valueOf(this.taskId));
            if (tempDirToDelete.exists()) {
                tempDirToDelete.delete();
            }
        }
    }

    /**
     * Files are removed only when the cache reports that the request was deleted; any error is
     * swallowed.
     */
    private void discardPartialFile() {
        try {
            if (this.getCache().deleteRequest(taskId)) {
                final File tempDir = CacheFileUtils.tempFileFor(this.filePath, taskId);
                CacheFileUtils.deleteRecursively(tempDir);
                CacheFileUtils.deleteFile(this.filePath);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The record is used only to report progress in chunks if any step throws.
     */
    private void finishDownload(String fullPath, List<RangeDownloadWorker> workerList, ChunkRecord record) {
        try {
            mergeChunks(this.filePath, workerList);
            deleteChunks(workerList);
            moveToMediaStore(this.filePath);

            final boolean finished = markComplete();
            if (finished) {
                updateFileSize();
                super.completeCache(this.taskId);
            }
        } catch (Exception ex) {
            reportFailure(record);
        }
    }

    /**
     * The target is opened in append mode, so chunk bytes land in list order after whatever the
     * file already holds; chunk files that do not exist are skipped, and each copied file is
     * deleted straight after.
     */
    private void mergeChunks(final String fullPath, List<RangeDownloadWorker> workerList) throws Exception {
        File toPaste = new File(fullPath);

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(toPaste, true);
            byte[] buffer = new byte[1024];
            for (RangeDownloadWorker worker : workerList) {
                try {
                    File temp = new File(worker.filePath);
                    if (temp.exists()) {
                        fis = new FileInputStream(temp);
                        int len;
                        while ((len = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fis.close();
                        temp.delete();
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void download() {
        int currentChunkNumber = 0;
        ChunkRecord muRecord = null;
        ChunkPlan plan;

        try {
            CacheFileUtils.prepareFile(this.filePath);
            final Cursor rec = getCache().queryMuInfo(this.taskId);
            muRecord = CacheFileUtils.readFirstChunkRecord(rec, true, false);

            // A saved record carries the plan URL from the earlier run, so a resumed task reloads
            // that plan instead of the task URL.
            final String toLoad = muRecord == null ? this.url : muRecord.getUrl();
            plan = ChunkUtils.loadPlan(toLoad);
            if (plan == null) {
                reportFailure(muRecord);
                return;
            }

            // A first run stores a record with zero chunks downloaded; a resume with chunks done
            // reports progress at once, e.g. 4 of 8 chunks gives 50 with status 901, while 8 of 8
            // gives 903.
            if (muRecord == null) {
                muRecord = new ChunkRecord(this.taskId, plan.getUrl(), plan.getChunks().size(), 0);
                getCache().insertMuInfo(this.taskId, plan.getUrl(), plan.getChunks().size());
            } else if (muRecord.getDownloadedCount() > 0) {
                int writtenChunkNumber = muRecord.getDownloadedCount();
                int status = writtenChunkNumber == muRecord.getChunkCount() ? 903 : 901;
                int percent = CacheFileUtils.percentOf(writtenChunkNumber, muRecord.getChunkCount());
                this.notifyProgress(this.taskId, status, percent, writtenChunkNumber, muRecord.getChunkCount(), -1);
            }
        } catch (Throwable ignored) {
            reportFailure(muRecord);
            return;
        }

        final List<RangeDownloadWorker> workerList = new ArrayList<>();
        try {
            // Both plan and muRecord are non-null here, since every setup path that leaves either
            // one null has already returned.
            final int readChunkNumber = muRecord.getDownloadedCount();
            for (ChunkSource source : plan.getChunks()) {
                currentChunkNumber++;
                RangeDownloadWorker worker = createChunkTask(source, currentChunkNumber, plan.getUrl(), muRecord.getChunkCount());
                workerList.add(worker);

                // Chunks downloaded earlier are kept for merging but not fetched again
                if (currentChunkNumber <= readChunkNumber) {
                    continue;
                }

                if (this.isCancelled()) {
                    worker.cancel();
                }

                // Workers are run one at a time from this thread, in plan order.
                worker.download();
            }

            // Reached only when no worker download threw; finishDownload catches its own
            // exceptions.
            finishDownload(this.filePath, workerList, muRecord);
        } catch (Exception ex) {
            // In state 2 the partial output is discarded and the stop is reported, as
            // handleError does; in any other state the temp files stay for a later resume.
            if (this.getState() == 2) {
                discardPartialFile();
                if (this.reportStatus(taskId, 905, -1)) {
                    this.notifyProgress(taskId, 905, progress, downloaded, totalLength, -1);
                }
            }
        } finally {
            // Runs after the chunk loop whether it succeeds or throws; the returns during setup do
            // not reach it.
            super.newTask();
        }
    }
}
