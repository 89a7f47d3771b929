/*
 * Empties the host activity's cache directory or removes all WebView cookies on whatever thread
 * runs it, then reports the outcome to SettingsActivity through a toast callback. The mode is
 * fixed at construction. The activity is held weakly through WeakTask, so a finished activity is
 * skipped rather than called.
 */
package com.test.test.task;

import android.os.Build;
import android.webkit.CookieManager;

import com.test.test.download.DownloadUtils;
import com.test.test.settings.SettingsActivity;

import java.io.File;

/**
 * This {@link Runnable} class is used to clear the application cache or the cookies
 * in a background thread.
 */
public class CacheClearTask extends WeakTask<SettingsActivity> {

    /** The directory to be emptied. */
    private File cacheDir;

    /**
     * Selects the branch in run(): true removes cookies and false deletes the cache directory; the
     * one-argument constructor leaves it false.
     */
    boolean clearCookies;

    /**
     * Constructs an instance of {@link CacheClearTask} to clear the application cache.
     *
     * @param activity the {@link SettingsActivity} hosting the dialog.
     */
    public CacheClearTask(SettingsActivity activity) {
        super(activity);
        // The cache directory is read here, while the activity is surely present, because run()
        // may find the weak reference already cleared.
        cacheDir = activity.getCacheDir();
        clearCookies = false;
    }

    public CacheClearTask(SettingsActivity activity, boolean clearCookies) {
        super(activity);
        cacheDir = activity.getCacheDir();
        this.clearCookies = clearCookies;
    }

    // Recursively deletes the given file or directory; returns true
    // when everything was deleted.
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // Children go first because File.delete() fails on a non-empty directory; the first
            // failure stops the walk and returns false, leaving the remaining entries in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if(fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }
        // A null or nonexistent path counts as failure, so a missing cache directory reports
        // false.
        return false;
    }

    @Override
    public void run() {
        // Any Throwable is swallowed, so a failure shows no toast at all.
        try {
            if(!clearCookies){
                // The root is passed in, so the cache directory itself is deleted along with its
                // contents.
                boolean success = deleteRecursive(cacheDir);
                SettingsActivity activity = getTarget();
                if (DownloadUtils.isActivityAlive(activity)) {
                    activity.showCacheClearedToast(success);
                }
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                SettingsActivity activity = getTarget();
                if( cookieManager != null) {
                    // Lollipop added the asynchronous removeAllCookies with a callback; older
                    // releases only have the synchronous removeAllCookie.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cookieManager.removeAllCookies(null);
                    } else {
                        cookieManager.removeAllCookie();
                    }

                    if (DownloadUtils.isActivityAlive(activity)) {
                        activity.showCookiesClearedToast(true);
                    }
                } else {
                    if (DownloadUtils.isActivityAlive(activity)) {
                        activity.showCookiesClearedToast(false);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
