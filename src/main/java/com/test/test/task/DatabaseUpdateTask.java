/*
 * Applies one bookmark change to the BookmarkDao on a background thread and reports an action code
 * and result code to MainActivity. The record's action ordinal chooses between add, update and
 * delete. Result is 1 on success, 0 on failure or invalid input, and 2 when an add finds the link
 * already stored. The callback runs even after a caught exception, carrying whatever was set
 * before it.
 */
package com.test.test.task;

import android.app.Activity;

import com.test.test.MainActivity;
import com.test.test.bookmarks.BookmarkChangeType;
import com.test.test.database.BookmarkDao;
import com.test.test.database.DatabaseHelper;
import com.test.test.download.DownloadUtils;
import com.test.test.download.model.DownloadRecord;

import java.net.URL;

/**
 * A WeakReference-implementation of the {@link Runnable} task for updating a bookmark
 * in the {@link BookmarkDao}.
 */
@SuppressWarnings("ConstantConditions")
public class DatabaseUpdateTask extends WeakTask<MainActivity> {

    /** Stores the type of update that should be performed on the bookmark. */
    private int action = 0;

    /** The user bookmark to be inserted, deleted or updated. */
    private DownloadRecord bookmark;

    /** A local instance of the {@link BookmarkDao}. */
    private BookmarkDao database;

    /**
     * Constructs an instance of {@link DatabaseUpdateTask} which is used to perform
     * operations over a bookmark.
     *
     * @param activity the host {@link MainActivity} that receives the result.
     * @param bookmark the user bookmark to be inserted, deleted or updated.
     */
    public DatabaseUpdateTask(MainActivity activity,
                              DownloadRecord bookmark) {
        super(activity);
        this.bookmark = bookmark;
    }

    @Override
    public void run() {
        // Stays 0 unless an operation completes, so rejected input or an early exception reports
        // failure.
        int result = 0;

        try {
            Activity activity = getTarget();
            if (!DownloadUtils.isActivityAlive(activity)) {
                // Only this early return skips the result callback.
                return;
            }

            DatabaseHelper database = DatabaseHelper.getInstance(activity.getApplicationContext());
            // Assigned to the field, not the local DatabaseHelper of the same name; later calls go
            // through this.database.
            this.database = database.getBookmarkDao();

            // Every action needs a link; an update also needs an existing bookmark id.
            if (bookmark != null && !DownloadUtils.isBlank(bookmark.getUri())
                    && (bookmark.getAction() != BookmarkChangeType.UPDATE.ordinal() || bookmark.getId() > 0)) {

                // Recorded before the work so the callback names the requested action even if the
                // operation then throws.
                action = bookmark.getAction();

                if(DownloadUtils.isBlank(bookmark.getTitle())){
                    // A missing title is filled with the link's host; a malformed link throws
                    // MalformedURLException, which is caught below with result still 0.
                    URL url = new URL(bookmark.getUri());
                    bookmark.setTitle(url.getHost());
                }

                if (bookmark.getAction() == BookmarkChangeType.ADD.ordinal()) {
                    // Duplicate links are not inserted; result 2 tells the activity the bookmark
                    // already exists.
                    if (this.database.findByLink(bookmark.getUri()) != null) {
                        result = 2;
                    } else {
                        this.database.insert(bookmark);
                        result = 1;
                    }
                } else if (bookmark.getAction() == BookmarkChangeType.UPDATE.ordinal()) {
                    // update and deleteById return affected row counts, and any positive count
                    // maps to 1.
                    result = this.database.update(bookmark) > 0 ? 1 : 0;
                } else if (bookmark.getAction() == BookmarkChangeType.DELETE.ordinal()) {
                    result = this.database.deleteById(bookmark.getId()) > 0 ? 1 : 0;
                }
            }

        } catch (Throwable ignore) {}

        // Reached after success, rejection and caught exceptions alike.
        MainActivity activity = getTarget();
        if(DownloadUtils.isActivityAlive(activity)) {
            activity.postBookmarkResult(action, result);
        }
    }
}
