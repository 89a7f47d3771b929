/*
 * Gets the system DownloadManager from the given context and passes requests to remove downloads
 * by id to it, returning the count that DownloadManager reports.
 */
package com.test.test.database;

import android.app.DownloadManager;
import android.content.Context;

public class DownloadManagerWrapper {

    private DownloadManager downloadManager = null;

    public DownloadManagerWrapper(Context context) {
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public int remove(long... downloadIds) {
        return getDownloadManager().remove(downloadIds);
    }


}
