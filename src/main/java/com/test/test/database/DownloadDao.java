/*
 * SQLite store of segment downloads in two tables: videos holds one row per download and segments
 * one row per segment, linked by video_id. insert writes a DownloadInfo with its segments and
 * writes their row ids back; each update method changes a few columns of one row by _id; findById
 * rebuilds a DownloadInfo from both tables; queryByStatus gives the list screens a cursor. The
 * writing methods are synchronized on the instance, so their calls do not interleave.
 */
package com.test.test.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.test.test.download.model.DownloadFile;
import com.test.test.download.model.DownloadInfo;
import com.test.test.download.model.DownloadStatus;

import java.util.List;

/**
 * The segment downloads of VideoDownloadService and their segments. close() may be called while
 * others still use it: the next call opens the database again.
 */
public class DownloadDao extends SQLiteOpenHelper {

    public DownloadDao(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising the version would keep the old
        // tables exactly as they are.
        super(context, "segmentdownloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // progress defaults to 0, so a freshly inserted download reads as having no segment done.
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, directory TEXT, title TEXT, file_name TEXT, status INTEGER, progress INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE segments (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, url TEXT, file_name TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new download with its segments and gives each its id. */
    public synchronized void insert(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.getUrl());
        values.put("directory", info.getDirectory());
        values.put("title", info.getTitle());
        values.put("file_name", info.getFileName());
        values.put("status", info.getStatus().getCode());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; that id is
        // stored on the info before its segments are written, so the segments point at it.
        info.setId(getWritableDatabase().insert("videos", null, values));
        updateSegments(info.getSegments(), info.getId());
    }

    /** Stores the segments of the download id and gives each its id. */
    public synchronized void updateSegments(List<DownloadFile> segments, long id) {
        // Each segment becomes a new row in list order, so ascending _id later gives the list
        // order back.
        for (DownloadFile segment : segments) {
            ContentValues values = new ContentValues();
            values.put("video_id", id);
            values.put("url", segment.getUrl());
            values.put("file_name", segment.getFileName());
            values.put("status", segment.getStatus().getCode());
            segment.setId(getWritableDatabase().insert("segments", null, values));
        }
    }

    /**
     * Writes file_name and status only.
     */
    public synchronized void updateDownload(long id, String fileName, DownloadStatus status, int segmentCount) {
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("status", status.getCode());
        update("videos", values, id);
    }

    public synchronized void updateSegment(long segmentId, String fileName, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("status", status.getCode());
        update("segments", values, segmentId);
    }

    public synchronized void updateProgress(long id, int progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        update("videos", values, id);
    }

    public synchronized void updateStatus(long id, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.getCode());
        update("videos", values, id);
    }

    /**
     * Matches on the primary key, so at most one row changes, and an unknown id changes nothing.
     */
    private void update(String table, ContentValues values, long id) {
        getWritableDatabase().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** The download with its segments in playlist order, or null. */
    public synchronized DownloadInfo findById(long id) {
        // Stays null when no videos row matches, and the segment query is then skipped.
        DownloadInfo info = null;
        try (Cursor video = getReadableDatabase().rawQuery("SELECT url, directory, title, file_name, status, progress FROM videos WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            if (video.moveToFirst()) {
                info = new DownloadInfo(id, video.getString(0), video.getString(1), video.getString(2));
                info.setFileName(video.getString(3));
                info.setStatus(DownloadStatus.fromCode(video.getInt(4)));
                info.setProgress(video.getInt(5));
            }
        }
        if (info != null) {
            try (Cursor segments = getReadableDatabase().rawQuery("SELECT _id, url, file_name, status FROM segments WHERE video_id = ? ORDER BY _id",
                    new String[]{String.valueOf(id)})) {
                while (segments.moveToNext()) {
                    // Segments are appended to the info's own list, the one getSegments hands out
                    // directly.
                    info.getSegments().add(new DownloadFile(segments.getLong(0), segments.getString(1), segments.getString(2),
                            DownloadStatus.fromCode(segments.getInt(3))));
                }
            }
        }
        return info;
    }

    /**
     * The downloads whose status is among the given codes (or, with exclude, not among them),
     * newest first: _id, title, status, directory, file_name, progress.
     */
    public Cursor queryByStatus(boolean exclude, DownloadStatus... statuses) {
        // Builds one placeholder per status: exclude false with one status gives "status IN (?)",
        // exclude true with two gives "status NOT IN (?, ?)"; the codes travel as bound strings.
        StringBuilder where = new StringBuilder("status ").append(exclude ? "NOT IN (" : "IN (");
        String[] codes = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            codes[i] = String.valueOf(statuses[i].getCode());
        }
        // The caller owns the returned cursor and has to close it.
        return getReadableDatabase().rawQuery("SELECT _id, title, status, directory, file_name, progress FROM videos WHERE "
                + where + ") ORDER BY _id DESC", codes);
    }
}
