/*
 * Turns each row of a cursor with a fixed column order into a DownloadRequest tagged with the tab
 * given at construction.
 */
package com.test.test.callback.cursor;

import android.database.Cursor;
import android.os.Build;

import com.test.test.download.model.DownloadRequest;
import com.test.test.download.LibraryTab;

public class DownloadInfoCursor extends DownloadCursorBase {

    private LibraryTab source;

    public DownloadInfoCursor(Cursor cursor, LibraryTab source) {
        super(cursor);
        this.source = source;
    }

    @Override
    public DownloadRequest peek() {
        // Columns are read by position (0 id, 1 display text, 3 file path, 4 size; 2 unread), so
        // the query that built the cursor must keep this order.
        long id = getLong(0);
        String absolutePath = getString(3);
        String uri = getString(1);
        int totalSize = getInt(4);

        DownloadRequest downloadRequest = new DownloadRequest(id, absolutePath, uri, totalSize, source);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            downloadRequest.setTitle(getString(5));

        return downloadRequest;
    }
}
