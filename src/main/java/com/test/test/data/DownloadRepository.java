/*
 * Reads single system downloads through the DownloadManager service and removes them through
 * DownloadManagerWrapper; the only state it keeps is the Context it was given.
 */
package com.test.test.data;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.test.test.database.DownloadManagerWrapper;

/**
 * The system downloads, as the system DownloadManager reports them.
 */
public class DownloadRepository {

    private final Context context;

    public DownloadRepository(Context context) {
        this.context = context;
    }

    /** The download's address and title, or null when the system does not know the id. */
    public DownloadRecord getRecord(long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Filtering by id yields at most one row; a null cursor is allowed as a resource and is
        // simply not closed.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            DownloadRecord record = new DownloadRecord(id);
            // Columns are looked up by name, so their position in the system cursor does not
            // matter.
            record.setUrl(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
            record.setTitle(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            return record;
        }
    }

    /** Cancels the downloads and deletes their files; returns how many were removed. */
    public int removeDownloads(long[] ids) {
        return new DownloadManagerWrapper(context).remove(ids);
    }
}
