/*
 * Binds each finished segment download to a completed_row view: its title, the full path of the
 * merged file and a tag on the context button naming the download. Columns come in the order of
 * DownloadDao.queryByStatus: _id, title, status, directory, file_name.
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

import java.io.File;

/**
 * Rows of CompletedVideoListLoader; the delete button carries "Y_<id>" for DownloadActivity's
 * showPopup.
 */
public class CompletedCursorAdapter extends CursorAdapter {

    public CompletedCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public CompletedCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.completed_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.titleTextView)).setText(cursor.getString(1));
        ((TextView) view.findViewById(R.id.pathTextView)).setText(new File(cursor.getString(3), cursor.getString(4)).getPath());
        // The tag is stored under the button's own view id as its key, so a reader must ask with
        // that id; download 12 gives "Y_12".
        view.findViewById(R.id.current_download_context_image).setTag(R.id.current_download_context_image, "Y_" + cursor.getLong(0));
    }
}
