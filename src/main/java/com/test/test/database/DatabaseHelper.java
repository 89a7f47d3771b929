/*
 * Keeps one SQLiteOpenHelper per process for the database "vivaviddb" at version 3. The
 * constructor opens a writable database at once and gives that same handle to DownloadInfoDao and
 * BookmarkDao, so both work on one connection. onCreate builds the videoDownloadInfo and bookmarks
 * tables and an index on bookmarks.link. syncDownloadStatus compares the stored pending download
 * ids with the system DownloadManager and updates or deletes rows through DownloadInfoDao.
 */
package com.test.test.database;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.test.test.download.model.DownloadStatus;

import java.io.File;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * volatile makes the unlocked null check in getInstance see a fully built helper published by
     * another thread.
     */
    private static volatile DatabaseHelper instance = null;
    private DownloadInfoDao downloadDao = null;
    private BookmarkDao bookmarkDao = null;
    private SQLiteDatabase database = null;
    private Context context = null;


    private DatabaseHelper(Context context) {
        super(context, "vivaviddb", null, 3);
        this.context = context;
        // Opening the writable database here is what runs onCreate or onUpgrade on first use.
        database = this.getWritableDatabase();
        downloadDao = new DownloadInfoDao(database);
        bookmarkDao = new BookmarkDao(database);
    }

    /**
     * Double-checked locking: the fast path skips the lock, and the second check inside the lock
     * keeps two threads from both creating a helper. Only the first caller's context is kept.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (DatabaseHelper.class) {
            if (instance == null) {
                instance = new DatabaseHelper(context);
            }
        }
        return instance;
    }

    /**
     * Checks the pending downloads against the system DownloadManager: finished ones whose file
     * exists are marked successful, failed or unknown ones are removed.
     */
    public void syncDownloadStatus() {
        try {
            // true selects only rows with status 1. An empty result means there is nothing to
            // reconcile.
            List<Long> downloadIds = getDownloadDao().queryDownloadIds(true);
            if (downloadIds == null || downloadIds.isEmpty()) {
                return;
            }
            long[] downloads = getDownloadDao().toLongArray(downloadIds);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloads);
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
                long downloadId = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        // The long is boxed, so this calls remove(Object) and removes the id by
                        // value, not by index. Ids left in the list afterwards were not reported
                        // by DownloadManager.
                        downloadIds.remove(downloadId);
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));


                            if (localUri != null) {
                                if (localUri.startsWith(ContentResolver.SCHEME_FILE + "://")) {
                                    localUri = localUri.replaceFirst(ContentResolver.SCHEME_FILE + "://", "");
                                }
                                File mediaFile = new File(localUri);
                                if (!mediaFile.exists()) {
                                    getDownloadDao().deleteById(downloadId);
                                } else {
                                    getDownloadDao().updateStatus(DownloadStatus.STATUS_SUCCESS, downloadId);
                                }
                            }

                        } else if (downloadStatus == DownloadManager.STATUS_PAUSED || downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_RUNNING) {
                            // Inside do-while, continue jumps to moveToNext, so downloads still in
                            // progress keep their rows as they are.
                            continue;
                        } else {
                            // Any other status, such as failed, removes the row.
                            getDownloadDao().deleteById(downloadId);
                        }
                    } while (cursor.moveToNext());
                }

                // Rows whose ids DownloadManager no longer knows are deleted.
                for (Long missingDownload : downloadIds) {
                    if (missingDownload != null) {
                        getDownloadDao().deleteById(missingDownload);
                    }

                }
            } catch (Throwable t) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable t) {

        }

    }

    public BookmarkDao getBookmarkDao() {
        // The constructor already sets both DAOs, so these lazy branches only rebuild one if the
        // field was cleared. The rebuilt DAO uses the same database handle.
        if (bookmarkDao == null) {
            bookmarkDao = new BookmarkDao(database);
        }
        return bookmarkDao;
    }

    public DownloadInfoDao getDownloadDao() {
        if (downloadDao == null) {
            downloadDao = new DownloadInfoDao(database);
        }
        return downloadDao;
    }

    @Override
    protected void finalize() throws Throwable {
        if (database != null) {
            database.close();
        }
        if (instance != null) {
            instance.close();
        }
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DownloadTableSchema.CREATE_TABLE);
        db.execSQL(BookmarkDao.CREATE_TABLE);
        db.execSQL("CREATE INDEX table_link ON bookmarks ( link)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the bookmarks table and its index are created, whatever oldVersion is; the
        // videoDownloadInfo table is left as it is.
        db.execSQL(BookmarkDao.CREATE_TABLE);
        db.execSQL("CREATE INDEX table_link ON bookmarks ( link)");
    }
}
