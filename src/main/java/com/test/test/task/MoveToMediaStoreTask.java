/*
 * Moves a finished download from the app's own storage into the shared MediaStore video
 * collection. It inserts a pending entry under StoragePaths.relativeDirectory, copies the file's
 * bytes into it and deletes the database request. It then clears the pending flag and deletes the
 * source file. The fragment is reset before the work and always reloaded afterwards, even when a
 * step throws.
 */
package com.test.test.task;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.test.test.download.DownloadUtils;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.model.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MoveToMediaStoreTask extends WeakTask<DownloadHistoryFragment> {

    long downloadId;

    public MoveToMediaStoreTask(DownloadHistoryFragment fragment, long downloadId) {
        super(fragment);
        this.downloadId = downloadId;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void run() {
        DownloadHistoryFragment fragment = getTarget();
        if (!DownloadUtils.isActivityAlive(fragment)) {
            return;
        }
        try {
            fragment.resetStatus();
            ContentResolver resolver = fragment.getContentResolver();
            DownloadDatabase database = DownloadDatabase.getInstance(fragment.getApplicationContext());
            DownloadItem request = database.getRequest(downloadId);
            Uri insertUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            File fileToMove = new File(request.getFilePath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileToMove.getName());

            // apply pending status to keep other apps from accessing the file while it is written.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, StoragePaths.relativeDirectory);

            Uri insertedUri = resolver.insert(insertUri, values);

            // try-with-resources closes the descriptor even if the copy throws.
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(insertedUri, "w", null)) {
                FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());

                // write bytes from source.

                Files.copy(Paths.get(request.getFilePath()), outputStream);
                // The request is removed right after the copy and before the pending flag is
                // cleared, so a failure in the later steps leaves a MediaStore entry with no
                // request.
                database.deleteRequest(downloadId);
                outputStream.close();

                // clear pending flag to allow other apps to see it since the content is ready.
                values.clear();
                // values was cleared first, so this update touches only IS_PENDING.
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(insertedUri, values, null, null);

                // delete original file.
                Files.deleteIfExists(Paths.get(request.getFilePath()));
            }
        } catch (Throwable e) {
            Log.d("error", e.toString());
        } finally {
            // Runs on success and failure alike, so the list always reflects the outcome.
            fragment.clearAndReload();
        }
    }

}
