/*
 * Maps a DownloadManager query row into a DownloadRequest, looking columns up by name so their
 * order in the cursor does not matter.
 */
package com.test.test.callback.cursor;

import android.app.DownloadManager;
import android.database.Cursor;

import com.test.test.download.model.DownloadRequest;

public class DownloadManagerCursor extends DownloadCursorBase {

    public DownloadManagerCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public DownloadRequest peek() {
        int bytesSoFar = getInt(getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int totalSize = getInt(getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        long timestamp = getLong(getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
        String localUri = getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

        String url = getString(getColumnIndex(DownloadManager.COLUMN_URI));
        String title = getString(getColumnIndex(DownloadManager.COLUMN_TITLE));

        long id = getLong(getColumnIndex(DownloadManager.COLUMN_ID));
        int status = getInt(getColumnIndex(DownloadManager.COLUMN_STATUS));

        if (localUri != null && localUri.startsWith("file://"))
            localUri = localUri.replaceFirst("file://", "");

        // The long constructor puts localUri in the title slot and the title column in the uri
        // slot; url and the zero or null arguments are not stored.
        return new DownloadRequest(id, status, url, localUri, 0, bytesSoFar, totalSize, 0, null, 0, timestamp, true, title, 0, false);
    }
}
