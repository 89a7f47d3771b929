/*
 * Deletes one video for DownloadHistoryFragment and then asks the fragment to reload. It deletes
 * either a request in the app's DownloadDatabase together with its local file, or a row in the
 * shared MediaStore video collection. On Android Q and later, a MediaStore delete refused with
 * RecoverableSecurityException launches the system consent dialog. The media id serves as request
 * code, so the fragment's result handler can tell which item it was.
 */
package com.test.test.task;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.IntentSender;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.test.test.download.DownloadUtils;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.download.db.DownloadDatabase;

import java.io.File;

public class DeleteMediaTask extends WeakTask<DownloadHistoryFragment> {

    /**
     * A DownloadDatabase request id when deleteLocalFile is true, otherwise a MediaStore video row
     * id.
     */
    private long mediaId;

    private boolean deleteLocalFile;

    public DeleteMediaTask(DownloadHistoryFragment fragment, long itemId) {
        // Defaults to the MediaStore path.
        this(fragment, itemId, false);
    }

    public DeleteMediaTask(DownloadHistoryFragment fragment, long itemId, boolean deleteLocalFile) {
        super(fragment);
        this.mediaId = itemId;
        this.deleteLocalFile = deleteLocalFile;
    }

    @Override
    public void run() {
        DownloadHistoryFragment fragment = getTarget();
        if (!DownloadUtils.isActivityAlive(fragment)) {
            return;
        }

        try {
            if (deleteLocalFile) {
                DownloadDatabase database = DownloadDatabase.getInstance(fragment.getApplicationContext());
                DownloadItem request = database.getRequest(mediaId);
                if (request != null) {

                    File target = new File(request.getFilePath());
                    if (target.exists()) {
                        // The delete result is ignored, so the database record is removed even if
                        // the file stays.
                        target.delete();
                    }
                    database.deleteRequest(mediaId);
                }
            } else {
                // The same id appears in the content Uri and in the selection argument, so the two
                // always name the same row.
                fragment.getApplicationContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId),
                        MediaStore.Video.Media._ID + " = ?", new String[]{String.valueOf(mediaId)});
            }

            // notify the fragment
            fragment.clearAndReload();

        } catch (SecurityException security) {
            // A security refusal skips clearAndReload; the fragment reloads only after a delete
            // that completes.
            Log.d("DeleteIssue", security.toString());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (security instanceof RecoverableSecurityException) {
                    RecoverableSecurityException rse = (RecoverableSecurityException) security;
                    IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
                    try {
                        // mediaId is narrowed to int to serve as the request code.
                        fragment.startIntentSenderForResult(sender, (int) mediaId, null, 0,
                                0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        Log.d("DeleteIssue", e.toString());
                    }
                }
            }
        } catch (Throwable e) {
            Log.d("DeleteIssue", e.toString());
        }
    }
}
