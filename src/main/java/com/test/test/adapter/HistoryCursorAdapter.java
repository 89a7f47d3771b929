/*
 * Binds each history video to a grid cell showing its title and keeps the grid's multi-selection.
 * Positions map to the row ids they had when chosen, and every change to the selection redraws the
 * grid so that bindView can colour the chosen cells.
 */
package com.test.test.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.snowwhiteapps.downloader.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid cells of HistoryLoader's videos, with the positions chosen in the grid's selection mode
 * and the media ids they stand for.
 */
public class HistoryCursorAdapter extends CursorAdapter {

    /**
     * Key is the list position and value the row id read when the position was chosen; choosing
     * the same position twice still leaves one entry.
     */
    private final Map<Integer, Long> selection = new HashMap<>();

    public HistoryCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public HistoryCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    public Collection<Long> getSelectedIds() {
        // A live view of the map's values that changes with the selection, so copy it before
        // changing the selection while iterating over it.
        return selection.values();
    }

    public void setNewSelection(int position, boolean checked) {
        // getItemId reads the _id of the cursor row at that position; the checked flag plays no
        // part, and removal goes through removeSelection.
        selection.put(position, getItemId(position));
        notifyDataSetChanged();
    }

    public void removeSelection(int position) {
        selection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        return selection.containsKey(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.titleTextView)).setText(cursor.getString(2));
        // cursor.getPosition is the row being bound, the same position setNewSelection used as its
        // key.
        view.setBackgroundColor(isPositionChecked(cursor.getPosition()) ? Color.parseColor("#FFCC80") : Color.TRANSPARENT);
    }
}
