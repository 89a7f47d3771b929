/*
 * Lazily creates one process-wide holder that pairs the download database with the
 * DownloadManager2 singleton. getInstance uses double-checked locking on the volatile field, so
 * the first caller's context is the one used and later contexts are ignored.
 */
package com.test.test.cache;

import android.annotation.SuppressLint;
import android.content.Context;

import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.thread.DownloadManager2;

@SuppressWarnings("unused")
public class DownloadEnvironment {

    @SuppressLint("StaticFieldLeak")
    private static volatile DownloadEnvironment instance;  // simple DownloadEnvironment holder
    private DownloadDatabase cache;
    private DownloadManager2 manager;

    @SuppressLint("SuspiciousIndentation")
    private DownloadEnvironment(Context context) {

        // Passing the application context, not the caller's, keeps a short-lived context out of
        // this static holder.
        cache = DownloadDatabase.getInstance(context.getApplicationContext());

        manager = DownloadManager2.getInstance();
    }


    public static DownloadEnvironment getInstance(Context context) {
        if (instance != null)
            return instance;
        synchronized (DownloadEnvironment.class) {
            if (instance == null) {
                instance = new DownloadEnvironment(context);
            }

        }
        return instance;
    }

    public DownloadDatabase getCache() {
        return cache;
    }

    public DownloadManager2 getManager() {
        return manager;
    }

}
