/*
 * Loader that runs the finished-downloads query off the main thread and hands the cursor to
 * CompletedCursorAdapter; the loader owns the cursor and closes the old one when it delivers a new
 * one.
 */
package com.test.test.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.test.test.database.DownloadComponent;
import com.test.test.download.model.DownloadStatus;

/**
 * The finished segment downloads: _id, title, status, directory, file_name, progress.
 */
public class CompletedVideoListLoader extends CursorLoader {

    public CompletedVideoListLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        // Only STATUS_SUCCESS rows, newest first.
        return DownloadComponent.getInstance(getContext()).getDao().queryByStatus(false, DownloadStatus.STATUS_SUCCESS);
    }
}
