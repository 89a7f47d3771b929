package common.cursor.adapter;

import android.database.Cursor;

/**
 * Stand-in for the typed-cursor library: a Cursor whose peek() maps the current row to T.
 */
public interface TypedCursor<T> extends Cursor {

    T peek();
}
