/*
 * Binds each in-progress download to a download_row view: its title, a text label for its numeric
 * status, and the same kind-and-id tag on both the context and the resume button so that both act
 * on one download.
 */
package com.test.test.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.snowwhiteapps.downloader.R;
import com.test.test.download.model.DownloadStatus;

/**
 * Rows of DownloadListLoader. Both buttons carry "<kind>_<id>" ("X" a system download, "Y" a
 * segment download) for DownloadActivity's showPopup and resumeDownload.
 */
public class DownloadCursorAdapter extends CursorAdapter {

    public DownloadCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public DownloadCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.download_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 4 holds the kind and column 0 the id, so kind "X" with id 7 gives "X_7".
        String tag = cursor.getString(4) + "_" + cursor.getLong(0);
        // A code with no matching status leaves the label empty instead of failing the bind.
        DownloadStatus status = DownloadStatus.fromCode(cursor.getInt(2));
        ((TextView) view.findViewById(R.id.titleTextView)).setText(cursor.getString(1));
        ((TextView) view.findViewById(R.id.status_TextView)).setText(status == null ? "" : status.getLabel());
        // Each tag is keyed by its own view id, so whoever reads it must ask with that same id.
        view.findViewById(R.id.current_download_context_image).setTag(R.id.current_download_context_image, tag);
        view.findViewById(R.id.resume_download).setTag(R.id.resume_download, tag);
    }
}
