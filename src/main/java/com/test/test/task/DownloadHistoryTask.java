/*
 * Loads the video list for one library tab of DownloadHistoryFragment and hands it over in a
 * DownloadInfoCursor that also carries the tab. On Android Q and later the tab picks the source:
 * DOWNLOADS queries MediaStore for videos owned by this package, GALLERY queries all MediaStore
 * videos, and PRIVATE reads completed requests from DownloadDatabase. Older releases always query
 * all MediaStore videos. Exceptions are only logged.
 */
package com.test.test.task;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.test.test.callback.cursor.DownloadInfoCursor;
import com.test.test.download.DownloadUtils;
import com.test.test.download.LibraryTab;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.download.db.DownloadDatabase;

public class DownloadHistoryTask extends WeakTask<DownloadHistoryFragment> {

    private LibraryTab mediaSource;

    public DownloadHistoryTask(DownloadHistoryFragment fragment, LibraryTab mediaSource) {
        super(fragment);
        // A null tab falls back to GALLERY, so run() always has a source to match.
        this.mediaSource = mediaSource == null ? LibraryTab.GALLERY : mediaSource;
    }

    @Override
    public void run() {
        try {
            Cursor cursor = null;
            DownloadHistoryFragment fragment = getTarget();
            if (!DownloadUtils.isActivityAlive(fragment)) {
                return;
            }

            Uri dataUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // OWNER_PACKAGE_NAME exists only from Q, so the per-tab split sits inside this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (LibraryTab.DOWNLOADS.equals(mediaSource)) {
                    final String query = MediaStore.Video.Media.OWNER_PACKAGE_NAME + " = ? ";
                    final String[] filter = {fragment.getApplicationContext().getPackageName()};
                    // Newest first, by descending row id.
                    final String sort = MediaStore.Video.Media._ID + " desc";
                    cursor = fragment.getApplicationContext().getContentResolver()
                            .query(dataUri, DownloadUtils.getColumns(), query, filter, sort);
                } else if (LibraryTab.GALLERY.equals(mediaSource)) {
                    cursor = fragment.getApplicationContext().getContentResolver()
                            .query(dataUri, DownloadUtils.getColumns(), null, null, DownloadUtils.getSortOrder());
                } else if (LibraryTab.PRIVATE.equals(mediaSource)) {
                    cursor = DownloadDatabase.getInstance(fragment.getApplicationContext())
                            .queryCompleted(fragment.getApplicationContext().getPackageName());
                }
            } else {
                cursor = fragment.getApplicationContext().getContentResolver()
                        .query(dataUri, DownloadUtils.getColumns(), null, null, DownloadUtils.getSortOrder());
            }

            // A null cursor, from an unmatched tab or a query that returned none, means the
            // fragment gets no callback.
            if (cursor != null) {
                // The cursor is handed over open; this task never closes it.
                fragment.onCursorLoaded(null, new DownloadInfoCursor(cursor, mediaSource));
            }

        } catch (Throwable e) {
            Log.d("DownloadHistoryRunnable", e.toString());
        }
    }

}
