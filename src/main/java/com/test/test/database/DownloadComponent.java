/*
 * Lazy process-wide singleton that owns one DownloadDao and hands out the record store kept by
 * DatabaseHelper.
 */
package com.test.test.database;

import android.content.Context;

/**
 * The stores of the older download screens: the segment downloads (getDao) and the ids of the
 * system downloads this app started (getRecordStore).
 */
public class DownloadComponent {

    private static DownloadComponent instance;

    private final Context context;
    private final DownloadDao dao;

    private DownloadComponent(Context context) {
        this.context = context;
        this.dao = new DownloadDao(context);
    }

    public static synchronized DownloadComponent getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to whichever
            // activity asked first.
            instance = new DownloadComponent(context.getApplicationContext());
        }
        return instance;
    }

    public DownloadDao getDao() {
        return dao;
    }

    public DownloadInfoDao getRecordStore() {
        // Fetched from DatabaseHelper on every call rather than kept here.
        return DatabaseHelper.getInstance(context).getDownloadDao();
    }
}
