/*
 * Downloads one URL into a local file, resuming from the bytes already on disk with a Range
 * request and writing through a RandomAccessFile. download() runs the sequence: configure the
 * connection, read the file length, connect, check the response, stream the body in readLoop, then
 * record completion and optionally copy the file into MediaStore. Counts and status go to the
 * DownloadDatabase through reportStatus and updateCache, and to a weakly held DownloadCallable
 * through notifyProgress. Cancellation is a volatile flag that isCancelled turns into a
 * CancelledException, and every failure reaches handleError, which picks the status from the state
 * set before cancelling.
 */
package com.test.test.cache;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.test.test.download.model.StoragePaths;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.exception.CancelledException;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.download.thread.DownloadCallable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DownloadWorker {
    protected DownloadDatabase cache;
    protected final String url;
    protected final String filePath;
    protected final long taskId;
    /**
     * Expected full length; a value below 1 means unknown, and it is then resolved from
     * Content-Length or, after the body ends, from the file size.
     */
    protected long totalLength;
    /**
     * Bytes held in the file: starts at the existing file length, is reset to 0 when the server
     * ignores the Range, and grows in readLoop.
     */
    protected long downloaded;
    protected int progress;
    /**
     * Weak, so the worker does not keep its DownloadCallable alive; once the reference is cleared,
     * progress calls are dropped.
     */
    protected WeakReference<DownloadCallable> listener;
    private ContentResolver resolver;
    private boolean moveAfterDownload;
    private boolean mediaStoreEnabled;
    private HttpURLConnection connection;
    private BufferedInputStream input;
    private RandomAccessFile output;

    /**
     * Volatile because cancel() runs on a caller thread while readLoop polls the flag on the
     * download thread.
     */
    private volatile boolean cancelled = false;
    /**
     * 0 by default, 1 after pause, 2 after stop; handleError reads it through getState to choose
     * the reported status.
     */
    private int state = 0;

    /**
     * Download Worker
     * Lightweight download Helper
     */
    public DownloadWorker(long taskId, @NonNull String url, @NonNull String filePath, long totalLength) {
        // This constructor leaves cache, resolver and listener unset and media store off;
        // RangeDownloadWorker assigns cache itself after calling it.
        this.taskId = taskId;
        this.url = url;
        this.filePath = filePath;
        this.totalLength = totalLength;
        moveAfterDownload = false;
    }

    public DownloadWorker(DownloadItem download, Context context, DownloadCallable listener, boolean move) {
        this.taskId = download.getId();
        this.url = download.getUrl();
        this.filePath = download.getFilePath();
        totalLength = download.getTotalBytes();
        cache = DownloadDatabase.getInstance(context);
        resolver = context.getContentResolver();
        // When true, a finished file is copied to MediaStore and completeCache may then delete its
        // request row.
        moveAfterDownload = move;
        mediaStoreEnabled = download.isMediaStoreEnabled();
        this.listener = new WeakReference<>(listener);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    void moveToMediaStore(String tempPath) throws Exception {
        // Does nothing below Android Q or with media store off, leaving the file at tempPath;
        // otherwise inserts a video row under StoragePaths.relativeDirectory, copies the file into
        // it, clears IS_PENDING and deletes the temporary file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isMediaStoreEnabled()) {
                Uri storageUri =
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                File local = new File(tempPath);
                ContentValues mediaDetails = new ContentValues();
                mediaDetails.put(
                        MediaStore.MediaColumns.DISPLAY_NAME, local.getName());
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy is complete.
                mediaDetails.put(MediaStore.MediaColumns.IS_PENDING, 1);
                mediaDetails.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        StoragePaths.relativeDirectory
                );
                Uri mediaContentUri =
                        resolver.insert(storageUri, mediaDetails);
                try (ParcelFileDescriptor pfd =
                             resolver.openFileDescriptor(mediaContentUri, "w", null)) {
                    // Write data into the pending video file.
                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    Files.copy(Paths.get(tempPath), fos);
                    fos.close();

                    // Now that we're finished, release the "pending" status, and let the
                    // MediaStore scan our file
                    mediaDetails.clear();
                    mediaDetails.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(mediaContentUri, mediaDetails, null, null);
                    // The temporary file is removed only after both the copy and the pending-flag
                    // update have succeeded.
                    Files.deleteIfExists(Paths.get(tempPath));
                } catch (Exception e) {
                    Log.d("move excepotion..", e.toString());
                    // The hidden pending entry goes with the failed copy.
                    resolver.delete(mediaContentUri, null, null);
                    throw e;
                }
            }
        }
    }

    protected void deleteCachedFile() {
        // The file is removed only when the database reports the request row deleted; any error is
        // swallowed, so a stop never fails at this step.
        try {
            boolean requestDeleted = cache.deleteRequest(taskId);
            if (requestDeleted) {
                CacheFileUtils.deleteFile(filePath);
            }
        } catch (Throwable when) {
        }
    }

    public void notifyFailed() {

        // Unlike handleError, this sends 902 to the listener whatever reportStatus returns;
        // DownloadCallable calls it when a task is cancelled before call() has run.
        if (listener.get() != null) {
            reportStatus(taskId, 902, -1);
            listener.get().onProgress(taskId, 902, progress, downloaded,
                    totalLength, -1, filePath);

        }
    }

    /**
     * @param taskId      download id
     * @param status      downloader status
     * @param progress    download progress
     * @param downloaded  bytes received
     * @param totalLength length of file
     * @param code        error code, -1 for none
     */
    protected void notifyProgress(long taskId, int status, int progress, long downloaded,
                                  long totalLength, int code) {

        if (listener.get() != null) {

            listener.get().onProgress(taskId, status, progress, downloaded,
                    totalLength, code, filePath);

        }
    }

    public void setState(int state) {
        // Must be set before cancel() so that handleError sees it when the CancelledException
        // arrives.
        this.state = state;
    }

    /**
     * Report
     *
     * @param taskId download id
     * @param state  downloader state
     * @param code   error code, -1 for none
     */
    protected boolean reportStatus(long taskId, int state, int code) {
        // Returns the database result; the callers in this class send the matching notifyProgress
        // only when it is true.
        return getCache().updateStatus(taskId, state, code);
    }

    /**
     * Update counts
     *
     * @param taskId     download id
     * @param downloaded bytes received
     * @param length     of the file
     * @return whether the cache was updated
     */
    protected boolean updateCache(long taskId, long downloaded, long length) {

        return getCache().updateFileSize(taskId, downloaded, length);
    }

    // hook run after every download attempt
    protected void newTask() {
    }

    protected DownloadDatabase getCache() {
        return cache;
    }

    protected int getState() {
        return state;
    }

    private void handleError(String error) {

        // The exception message is turned into a code, and the state then chooses the status:
        // paused gives 902, stopped deletes the file and gives 905, and otherwise a retryable code
        // gives 902 while any other gives 904 with the code.
        int code = ErrorUtils.toErrorCode(error);
        switch (this.getState()) {
            case 1:
                // paused
                if (reportStatus(taskId, 902, -1)) {
                    notifyProgress(taskId, 902, progress, downloaded, totalLength, -1);
                }
                break;
            case 2:
                // stopped: the partial file is dropped
                deleteCachedFile();
                if (reportStatus(taskId, 905, -1)) {
                    notifyProgress(taskId, 905,
                            progress, downloaded, totalLength, -1);
                }
                break;

            default:
                // Retryable failures are reported like a pause, so the task can be resumed later;
                // only the other failures carry their error code.
                if (isRetryableError(code)) {
                    if (reportStatus(taskId, 902, -1)) {
                        notifyProgress(taskId, 902, progress, downloaded, totalLength, -1);
                    }
                } else {
                    if (reportStatus(taskId, 904, code)) {
                        notifyProgress(taskId, 904, progress, downloaded,
                                totalLength, code);
                    }
                }
        }
    }

    protected boolean isRetryableError(int code) {
        return code == -118
                || code == -104
                || code == -103;
    }

    private boolean isSuccessCode(int code) {
        // Accepts 200, 202 and 206; any other response, such as a 416 for a range that starts at
        // the file's end, becomes an IllegalStateException with message "SSRV:" plus the code.
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_PARTIAL;
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    protected boolean isCancelled() {
        // Returns false only while not cancelled; after cancel() it throws, so every check unwinds
        // straight to the catch in download().
        if (cancelled) throw new CancelledException("DIE", -118);
        return false;
    }

    protected boolean isMediaStoreEnabled() {
        return mediaStoreEnabled;
    }

    private void resolveContentLength() {
        try {
            // For a 206 the header counts only the bytes still to come, so the bytes already held
            // are added: 400 on disk plus a header of 600 gives 1000. A missing or non-numeric
            // header makes Long.valueOf throw, leaving -1.
            totalLength = downloaded + Long.valueOf(connection.getHeaderField("Content-Length"));
        } catch (Exception e) {
            totalLength = -1;
        }
    }

    public void download() throws Exception {

        try { // handle error or cancellation

            openConnection();

            CacheFileUtils.prepareFile(filePath);

            // The file length becomes the resume offset: a 400-byte file makes the header below
            // ask for bytes=400-.
            downloaded = CacheFileUtils.fileLength(filePath);
            this.progress = CacheFileUtils.percentOf(downloaded, this.totalLength);

            // Records the on-disk count before any network reply, so the row shows the resume
            // point even if connecting fails.
            updateCache(taskId, downloaded, totalLength);

            // resume from the bytes already on disk
            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");

            if (isCancelled()) {
                throw new CancelledException("DIE", -118);
            }
            // Request properties have to be set before connect(); HttpURLConnection rejects them
            // once connected, which is why Range is added above.
            connection.connect();

            int response = connection.getResponseCode();
            if (!isSuccessCode(response)) {
                throw new IllegalStateException("SSRV:" + response);
            }
            if (isCancelled()) {
                throw new CancelledException("DIE", -118);
            }
            // Only a 206 continues the bytes on disk; any other success sends the whole body again.
            if (response != HttpURLConnection.HTTP_PARTIAL) {
                downloaded = 0;
            }

            // Only an unknown length is resolved from the headers; a known totalLength from the
            // DownloadItem is kept even if the server reports another.
            if (totalLength < 1) {
                resolveContentLength();
                updateCache(taskId, downloaded, totalLength);
                progress = CacheFileUtils.percentOf(downloaded, totalLength);
            }

            // Mode rw opens or creates the file without truncating it, so a 206 can continue after
            // the bytes that were kept.
            output = new RandomAccessFile(filePath, "rw");
            if (response == HttpURLConnection.HTTP_PARTIAL) {
                output.seek(downloaded);
            } else {
                output.seek(0);
            }
            input = new BufferedInputStream(connection.getInputStream());

            // 901 is written once the body stream is open; readLoop then sends 901 updates to the
            // listener.
            reportStatus(taskId, 901, -1);
            readLoop();
            // Stores the final count, because readLoop writes it only when its interval has
            // passed.
            updateCache(taskId, downloaded, totalLength);
            if (isCancelled()) throw new CancelledException("DIE", -118);
            // A final status is reported only when downloaded reaches totalLength; with an unknown
            // length of -1 this always holds. A body that ends short is a lost connection.
            if (downloaded >= totalLength) {
                if (!isCancelled()) {

                    // With an unknown length, the finished file's size becomes the total, so the
                    // reported progress uses a real length.
                    if (totalLength < 1) {
                        totalLength = CacheFileUtils.fileLength(filePath);
                        updateCache(taskId, downloaded, totalLength);
                        progress = CacheFileUtils.percentOf(downloaded, totalLength);
                    } else progress = CacheFileUtils.percentOf(downloaded, totalLength);
                    // The MediaStore copy happens before 903 is reported; if it throws, the task
                    // goes through handleError and does not complete.
                    if (moveAfterDownload) {
                        moveToMediaStore(filePath);
                    }

                    if (reportStatus(taskId, 903, -1)) {
                        notifyProgress(taskId, 903, progress, downloaded,
                                totalLength, -1);
                        if (moveAfterDownload) {
                            completeCache(taskId);
                        }
                    }
                }
            } else {
                throw new IOException("unexpected end of stream");
            }
        } catch (Exception e) {
            // Every exception, including the CancelledException from isCancelled, is mapped by
            // handleError and then rethrown; DownloadCallable.call logs it.
            Log.d("Exception1", "exception");
            handleError(e.getMessage());
            throw e; //re throw
        } finally {
            // Streams are closed and the hook runs after success and failure alike.
            closeStreams();
            newTask();

        }
    }

    protected void completeCache(long taskId) {
        // The row is deleted only with media store enabled, because moveToMediaStore has then
        // removed the file at filePath.
        if (isMediaStoreEnabled()) {
            getCache().deleteRequest(taskId);
        }

    }

    private void openConnection() throws IOException {
        // Only creates and configures the connection; nothing is sent until connect() in
        // download(). Timeouts are 20 s for reads and 15 s for connecting.
        connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("GET");
        connection.setReadTimeout(20000);
        connection.setConnectTimeout(15000);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(true); //default
        connection.setDoInput(true);
    }

    private void readLoop() throws IOException {
        // Copies 4096-byte chunks until end of stream. The cancel check follows each read, so a
        // cancel throws CancelledException and the chunk just read is never written.
        byte[] data = new byte[4096];
        long downTime = System.nanoTime(), nowTime;
        int count;
        while ((count = input.read(data, 0, 4096)) != -1 && !isCancelled()) {
            output.write(data, 0, count);
            downloaded += count;
            nowTime = System.nanoTime();
            // publish progress at most every 3000 ms
            if (CacheFileUtils.hasElapsed(downTime, nowTime, 3000) && !isCancelled()) {
                progress = CacheFileUtils.percentOf(downloaded, totalLength);
                notifyProgress(taskId, 901, progress, downloaded, totalLength, -1);
                updateCache(taskId, downloaded, totalLength);
                // The timer restarts after the updates, so time spent reporting does not count
                // toward the next interval.
                downTime = System.nanoTime();
            }

        }
    }

    private void closeStreams() {

        // Each close has its own try, so a failing input close still lets output close and the
        // connection disconnect; fields left null by an early failure are skipped.
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {

        }

        try {
            if (output != null) output.close();
        } catch (IOException ignored) {

        }

        if (connection != null) connection.disconnect();
    }
}
