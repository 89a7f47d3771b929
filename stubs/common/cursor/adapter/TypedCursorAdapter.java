package common.cursor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Stand-in for the typed-cursor library: a CursorAdapter that hands each row, mapped by the
 * TypedCursor's peek(), to bindView and newView, and returns it from getItem.
 */
public abstract class TypedCursorAdapter<T> extends CursorAdapter {

    public TypedCursorAdapter(Context context, TypedCursor<T> cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    public abstract void bindView(View view, Context context, T item);

    public abstract View newView(Context context, T item, ViewGroup parent);

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        bindView(view, context, peek(cursor));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, peek(cursor), parent);
    }

    @Override
    public T getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : peek(cursor);
    }

    @SuppressWarnings("unchecked")
    private T peek(Cursor cursor) {
        return ((TypedCursor<T>) cursor).peek();
    }
}
