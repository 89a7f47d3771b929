/*
 * Base for cursors that yield DownloadRequest objects; each subclass turns the current row into
 * one in its peek method.
 */
package com.test.test.callback.cursor;

import common.cursor.adapter.TypedCursorWrapper;

import android.database.Cursor;

import com.test.test.download.model.DownloadRequest;

public abstract class DownloadCursorBase extends TypedCursorWrapper<DownloadRequest> {
    public DownloadCursorBase(Cursor cursor) {
        super(cursor);
    }
}
