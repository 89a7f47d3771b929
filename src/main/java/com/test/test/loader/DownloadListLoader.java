/*
 * Builds one in-memory cursor from two sources when the loader runs in the background. The first
 * source is the system download manager's rows for every id the record store returns, under both
 * flag values of queryDownloadIds. The second is the rows of the download dao's queryByStatus
 * cursor. Both are mapped into the same five positional columns and tagged in the last one, so a
 * consumer tells them apart by kind and not by id. A loader built busy returns null and reads
 * neither store.
 */
package com.test.test.loader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.loader.content.CursorLoader;

import com.test.test.database.DownloadComponent;
import com.test.test.database.DownloadInfoDao;
import com.test.test.download.model.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The active downloads: the system downloads this app recorded ("X" rows) and the unfinished
 * segment downloads ("Y" rows). Columns: _id, title, status, local_uri (a path), kind. Nothing is
 * loaded while busy.
 */
public class DownloadListLoader extends CursorLoader {

    /**
     * The names reuse the download manager's column constants, so both kinds of row are read by
     * the same names. The addRow arrays below are positional and must follow this order.
     */
    public static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI, "kind"};

    /**
     * Fixed at construction, so changing it needs a new loader.
     */
    private final boolean busy;

    public DownloadListLoader(Context context, boolean busy) {
        super(context);
        this.busy = busy;
    }

    @Override
    public Cursor loadInBackground() {
        // Consumers must treat a null cursor as well as an empty one.
        if (busy) {
            return null;
        }
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        DownloadInfoDao records = DownloadComponent.getInstance(getContext()).getRecordStore();
        // A fresh list, so the second query's ids are appended without modifying the list the
        // first call returned.
        List<Long> ids = new ArrayList<>(records.queryDownloadIds(true));
        ids.addAll(records.queryDownloadIds(false));
        // With no recorded ids the system query is skipped, and only dao rows come back.
        if (!ids.isEmpty()) {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            try (Cursor system = manager.query(new DownloadManager.Query().setFilterById(records.toLongArray(ids)))) {
                // The loop also stops at once when the manager gives no cursor; the try block
                // closes the cursor either way.
                while (system != null && system.moveToNext()) {
                    String local = system.getString(system.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    rows.addRow(new Object[]{system.getLong(system.getColumnIndex(DownloadManager.COLUMN_ID)),
                            system.getString(system.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                            system.getInt(system.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                            local == null ? null : local.replaceFirst("file://", ""), "X"});
                }
            }
        }
        // The dao cursor is read by position, so its columns must come as id, title, status, then
        // two parts joined with a slash into the path; for example "dir" and "a.ts" give
        // "dir/a.ts".
        try (Cursor segments = DownloadComponent.getInstance(getContext()).getDao()
                .queryByStatus(true, DownloadStatus.STATUS_SUCCESS, DownloadStatus.STATUS_REMOVED)) {
            while (segments.moveToNext()) {
                rows.addRow(new Object[]{segments.getLong(0), segments.getString(1), segments.getInt(2),
                        segments.getString(3) + "/" + segments.getString(4), "Y"});
            }
        }
        // System rows always come before dao rows.
        return rows;
    }
}
