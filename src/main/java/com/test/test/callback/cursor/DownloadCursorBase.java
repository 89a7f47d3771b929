package com.test.test.callback.cursor;

import a.e.a.e;

import android.database.Cursor;

import com.test.test.download.model.DownloadRequest;

/**
 * Common base so each cursor subclass maps its rows to DownloadRequest.
 */
public abstract class DownloadCursorBase extends e<DownloadRequest> {
    public DownloadCursorBase(Cursor cursor) {
        super(cursor);
    }
}
