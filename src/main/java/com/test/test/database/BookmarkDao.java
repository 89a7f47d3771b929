/*
 * Stores bookmark rows (title and link) in the bookmarks SQLite table through a database handle
 * supplied by the caller. insert and findByLink map a DownloadRecord's title and uri to the title
 * and link columns. search matches a substring of the link, and update writes only the fields that
 * are not blank. Most methods catch every Throwable and return a sentinel instead: -1 or null, and
 * 0 from update when there is nothing to write.
 */
package com.test.test.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.test.test.download.model.DownloadRecord;
import com.test.test.download.DownloadUtils;

public class BookmarkDao {
    public static String CREATE_TABLE = "CREATE TABLE bookmarks(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,link TEXT )";
    private static String SELECT_ALL = "Select * from bookmarks";
    public static String SELECT_WHERE_TEMPLATE = "select * from %s where %s = '%s'";
    /**
     * The single placeholder is bound in search to the term wrapped in percent signs.
     */
    private static String SELECT_LIKE_TEMPLATE = SELECT_ALL + " where link like ? ";

    private SQLiteDatabase database = null;

    public BookmarkDao(SQLiteDatabase database) {
        this.database = database;
    }

    public long insert(DownloadRecord downloadRecord) {
        long insert = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", downloadRecord.getTitle());
            contentValues.put("link", downloadRecord.getUri());
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, the same value the
            // catch block leaves.
            insert = database.insert("bookmarks", null, contentValues);
        } catch (Throwable throwable) {

        }
        return insert;
    }

    public Cursor search(String searchTerm) {
        Cursor cursor = null;
        // A blank or null term returns every bookmark instead of filtering.
        if (DownloadUtils.isBlank(searchTerm)) {
            cursor = database.rawQuery(SELECT_ALL, null);
        } else {
            // A term "abc" becomes "%abc%" and matches any link containing abc.
            cursor = database.rawQuery(SELECT_LIKE_TEMPLATE, new String[]{"%" + searchTerm + "%"});
        }
        // The cursor is returned open, so the caller owns it and must close it.
        return cursor;
    }

    public DownloadRecord findByLink(String link) {
        DownloadRecord downloadRecord = null;
        Cursor result = null;
        try {
            result = database.rawQuery("select * from bookmarks where link = ?", new String[]{link});
            // Only the first matching row is read; a link stored more than once yields just one
            // record.
            if (result != null && result.moveToFirst()) {
                downloadRecord = new DownloadRecord(result.getString(result.getColumnIndex("title")), result.getString(result.getColumnIndex("link")));
                downloadRecord.setId(result.getLong(result.getColumnIndex("_id")));
            }
        } catch (Throwable throwable) {

        } finally {
            // The cursor is closed here even when reading a column throws.
            if (result != null) {
                result.close();
            }
        }
        return downloadRecord;
    }

    public int deleteById(long bookmarkId) {
        int delete = -1;
        try {
            // Returns the number of deleted rows, which is 0 for an unknown id; -1 stays only if
            // the call throws.
            delete = database.delete("bookmarks", "_id= ?", new String[]{String.valueOf(bookmarkId)});
        } catch (Throwable throwable) {

        }
        return delete;
    }


    public int update(DownloadRecord downloadRecord) {
        int update = 0;
        try {
            ContentValues contentValues = new ContentValues();
            // Blank fields are skipped, so they keep their stored values. For example, an empty
            // title with uri "x" updates only link.
            if (!DownloadUtils.isBlank(downloadRecord.getTitle())) {
                contentValues.put("title", downloadRecord.getTitle());
            }
            if (!DownloadUtils.isBlank(downloadRecord.getUri())) {
                contentValues.put("link", downloadRecord.getUri());
            }

            // If both fields are blank, no query runs and 0 is returned. A thrown error returns -1
            // instead.
            if (contentValues.size() > 0) {
                update = database.update("bookmarks", contentValues, "_id=?", new String[]{String.valueOf(downloadRecord.getId())});
            }
        } catch (Throwable throwable) {
            update = -1;
        }
        return update;
    }

}
