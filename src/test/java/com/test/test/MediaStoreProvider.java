/*
 * Keeps video rows in an insertion-ordered map keyed by ids counting up from 100, with each row's
 * bytes in Movies/media-<id>.mp4 under external storage. insert, update and delete change the map
 * and files directly, and add pairs an insert with writing the bytes. query builds a new
 * MatrixCursor on every call and reads paths and sizes from the files, so it reflects what was
 * last written. Tests read rows and fileOf to check what the app saved or deleted.
 */
package com.test.test;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media store for the tests (Robolectric has none): video rows in memory, their files
 * in the shared Movies folder. Register it with Robolectric.setupContentProvider(..., "media").
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Public so tests can inspect rows directly; each key is the id appended to the URI insert
     * returns.
     */
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * The first insert gets 100, the next 101; ids are never reused, even after a delete.
     */
    private long nextId = 100;

    @Override
    public boolean onCreate() {
        return true;
    }

    public File fileOf(long id) {
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        // Created on every call so writing to the returned file works on fresh external storage.
        movies.mkdirs();
        // For id 101 this is Movies/media-101.mp4; add, openFile, delete and query all find a
        // row's bytes through this name.
        return new File(movies, "media-" + id + ".mp4");
    }

    /** Adds a video with its bytes, as another app or the system would. */
    public long add(String name, String owner, byte[] bytes) throws Exception {
        // Goes through insert, so added rows get ids and owners by the same rules as rows the app
        // inserts.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, owner);
        long id = ContentUris.parseId(insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
        java.nio.file.Files.write(fileOf(id).toPath(), bytes);
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        // Copied so later changes to the caller's values leave the stored row unchanged.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)) {
            // A row inserted without an owner is credited to this provider context's package, the
            // app under test, so videos it saves count as its own.
            row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        }
        rows.put(id, row);
        // The table in the URI is not checked; every row shares the same map and id sequence.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Opens the id's file with the mode string, such as "r" or "w", parsed; any checked
            // exception is rethrown unchecked.
            return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the values into the stored row, which must already exist; one row is always
        // reported.
        rows.get(ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        // The file is removed first; the result is 0 for an unknown id and 1 otherwise.
        fileOf(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns are exactly the projection, so callers must pass one.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Rows come in id order, newest first when the order asked for is descending ("_id desc").
        List<Map.Entry<Long, ContentValues>> entries = new ArrayList<>(rows.entrySet());
        entries.sort(Map.Entry.comparingByKey());
        if (sortOrder != null && sortOrder.toLowerCase().endsWith("desc")) {
            Collections.reverse(entries);
        }
        for (Map.Entry<Long, ContentValues> entry : entries) {
            ContentValues row = entry.getValue();
            String owner = row.getAsString(MediaStore.MediaColumns.OWNER_PACKAGE_NAME);
            // The only filter understood: when the selection names OWNER_PACKAGE_NAME, the first
            // argument is the owner to keep; any other selection returns every row.
            if (selection != null && selection.contains(MediaStore.MediaColumns.OWNER_PACKAGE_NAME) && !owner.equals(selectionArgs[0])) {
                continue;
            }
            File file = fileOf(entry.getKey());
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID:
                        values[i] = entry.getKey();
                        break;
                    case MediaStore.MediaColumns.DATA:
                        values[i] = file.getAbsolutePath();
                        break;
                    case MediaStore.MediaColumns.SIZE:
                        // Read from the file at query time, so 1024 written bytes report 1024.
                        values[i] = file.length();
                        break;
                    case MediaStore.MediaColumns.TITLE:
                        // TITLE is answered with the display name, so a title column reads
                        // "mine.mp4".
                        values[i] = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
                        break;
                    default:
                        // Any other column comes from the stored values, or null when it was never
                        // put.
                        values[i] = row.get(projection[i]);
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as an MP4 video.
        return "video/mp4";
    }
}
