/*
 * Searches the bookmark DAO for a string and passes the resulting cursor, wrapped in
 * BookmarkCursor, to MainActivity's onCursorLoaded. The activity is held weakly, and no query runs
 * when it is gone or finishing.
 */
package com.test.test.task;

import android.database.Cursor;

import com.test.test.MainActivity;
import com.test.test.bookmarks.BookmarkCursor;
import com.test.test.database.DatabaseHelper;

/**
 * A task for searching the bookmarks database for a specific pattern or a string.
 */
public class DownloadLookupTask extends WeakTask<MainActivity> {

    /** The pattern or string used for database lookup. */
    private String key;

    /**
     * Constructs an instance of {@link DownloadLookupTask}.
     *
     * @param activity the host {@link MainActivity}.
     * @param key the string to be searched for in the bookmarks database.
     */
    public DownloadLookupTask(MainActivity activity, String key) {
        super(activity);
        this.key = key;
    }

    // Queries the database for bookmarks matching the given string
    // and hands the results to the activity as a {@link BookmarkCursor}.
    @Override
    public void run() {
        MainActivity activity = getTarget();

        if(activity != null && !activity.isFinishing()) {
            Cursor cursor = DatabaseHelper.getInstance(activity.getApplicationContext()).getBookmarkDao().search(key);
            // The first argument is always null from this task; only the wrapped cursor carries
            // data.
            activity.onCursorLoaded(null, new BookmarkCursor(cursor));
        }
    }
}
