/*
 * Reads and writes rows of the videoDownloadInfo table, keyed by the system download id, each
 * holding a DownloadStatus code. insert records a new id as pending. queryDownloadIds lists the
 * ids with status 1 or with the success status. updateStatus and deleteById change rows by
 * downloadId, and DatabaseHelper.syncDownloadStatus uses them in that way.
 */
package com.test.test.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.test.test.download.model.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoDao {
    private static String SELECT_FILTER_BY_STATUS_TEMPLATE = "SELECT  * FROM videoDownloadInfo where status ='"
            + DownloadStatus.STATUS_SUCCESS.getCode() + "'";


    private SQLiteDatabase database = null;

    public DownloadInfoDao(SQLiteDatabase database) {
        this.database = database;
    }


    public long insert(DownloadId downloadId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadId", downloadId.getId());
        contentValues.put("status", DownloadStatus.STATUS_PENDING.getCode());
        return database.insert("videoDownloadInfo", null, contentValues);
    }

    /**
     * Synchronized on this DAO instance. Returns true only when at least one row was removed.
     */
    public synchronized boolean deleteById(long downloadId) {
        int delete = database.delete("videoDownloadInfo", "downloadId = ?",
                new String[]{String.valueOf(downloadId)});
        return delete > 0;
    }

    /**
     * Unboxes a list into a primitive array for DownloadManager.Query, for example [5, 9] becomes
     * {5, 9}. A null or empty list gives null.
     */
    public long[] toLongArray(List<Long> downloadIds) {
        long[] posted = null;
        try {
            if (downloadIds != null && !downloadIds.isEmpty()) {
                posted = new long[downloadIds.size()];
                int count = 0;
                for (Long aLong : downloadIds) {
                    posted[count++] = aLong;
                }
            }
        } catch (Throwable throwable) {

        }
        return posted;
    }

    public List<Long> queryDownloadIds(boolean pendingOnly) {
        List<Long> ids = new ArrayList<>();

        String SELECT_DOWNLOAD_TEMPLATE = "SELECT  downloadId FROM videoDownloadInfo";

        // pendingOnly filters on status 1; otherwise it filters on the STATUS_SUCCESS code.
        SELECT_DOWNLOAD_TEMPLATE = pendingOnly ? SELECT_DOWNLOAD_TEMPLATE + " where status IN (1)" :
                "SELECT  downloadId FROM videoDownloadInfo"
                        + " where status ='" + DownloadStatus.STATUS_SUCCESS.getCode() + "'";
        Cursor cursor = database.rawQuery(SELECT_DOWNLOAD_TEMPLATE, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The column is read as text and parsed, so a non-numeric value throws
                    // NumberFormatException out of this method.
                    String downloadId = cursor.getString(0);
                    ids.add(Long.parseLong(downloadId));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }


    public int updateStatus(DownloadStatus downloadStatus, long downloadId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", downloadStatus.getCode());
        // Returns the number of rows changed, which is 0 when no row has that downloadId.
        return database.update("videoDownloadInfo", contentValues, "downloadId = ?",
                new String[]{String.valueOf(downloadId)});
    }


}
