package common.cursor.adapter;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Stand-in for the typed-cursor library: wraps a cursor, and subclasses map its current row in
 * peek().
 */
public abstract class TypedCursorWrapper<T> extends CursorWrapper implements TypedCursor<T> {

    public TypedCursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
