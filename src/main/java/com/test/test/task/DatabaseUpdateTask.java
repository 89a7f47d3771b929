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
    private DownloadRecord request;

    /** A local instance of the {@link BookmarkDao}. */
    private BookmarkDao database;

    /**
     * Constructs an instance of {@link DatabaseUpdateTask} which is used to perform
     * operations over a bookmark.
     *
     * @param activity the host {@link MainActivity} that receives the result.
     * @param request the user bookmark to be inserted, deleted or updated.
     */
    public DatabaseUpdateTask(MainActivity activity,
                              DownloadRecord request) {
        super(activity);
        this.request = request;
    }

    @Override
    public void run() {
        int result = 0;

        try {
            Activity activity = getTarget();
            if (!DownloadUtils.isActivityAlive(activity)) {
                return;
            }

            DatabaseHelper database = DatabaseHelper.getInstance(activity.getApplicationContext());
            this.database = database.getBookmarkDao();

            // Every action needs a link; an update also needs an existing bookmark id.
            if (request != null && !DownloadUtils.isBlank(request.getUri())
                    && (request.getProgress() != BookmarkChangeType.UPDATE.ordinal() || request.getId() > 0)) {

                action = request.getProgress();

                if(DownloadUtils.isBlank(request.getTitle())){
                    URL url = new URL(request.getUri());
                    request.setTitle(url.getHost());
                }

                if (request.getProgress() == BookmarkChangeType.ADD.ordinal()) {
                    if (this.database.findByLink(request.getUri()) != null) {
                        result = 2;
                    } else {
                        this.database.insert(request);
                        result = 1;
                    }
                } else if (request.getProgress() == BookmarkChangeType.UPDATE.ordinal()) {
                    result = this.database.update(request) > 0 ? 1 : 0;
                } else if (request.getProgress() == BookmarkChangeType.DELETE.ordinal()) {
                    result = this.database.deleteById(request.getId()) > 0 ? 1 : 0;
                }
            }

        } catch (Throwable ignore) {}

        MainActivity activity = getTarget();
        if(DownloadUtils.isActivityAlive(activity)) {
            activity.postBookmarkResult(action, result);
        }
    }
}
