/*
 * Static helpers for the cache's download code: they create and remove files and directories, turn
 * database cursor rows into DownloadItem and ChunkRecord objects, and compute progress percentages
 * and elapsed time. The cursor readers share one pattern: the readFirst and readAll variants
 * position the cursor and pass each row to a single-row reader, swallow any exception, and close
 * the cursor in a finally block when autoClose is set. While a download row is read, its stored
 * header JSON is parsed into HeaderPair objects and its byte counts become a percentage through
 * percentOf.
 */
package com.test.test.cache;

import android.database.Cursor;

import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.HeaderPair;
import com.test.test.media.download.model.chunk.ChunkRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheFileUtils {

    /**
     * Returns true when the path already exists; otherwise it returns the result of mkdirs, which
     * also creates any missing parents.
     */
    static boolean ensureDirectory(final String path) throws NullPointerException {
        final File target = new File(path);
        if (!target.exists()) {
            return target.mkdirs();
        }

        return true;
    }

    /**
     * An existing path counts as success without checking that it is a regular file; otherwise the
     * result of createNewFile is returned, which needs the parent directory to exist.
     */
    static boolean ensureFile(final String filePath) throws IOException, NullPointerException {
        final File temp = new File(filePath);
        if (!temp.exists()) {
            return temp.createNewFile();
        }
        return true;
    }

    /**
     * The parent directory is made first so that createNewFile can succeed; either step returning
     * false becomes an IOException naming the path.
     */
    public static void prepareFile(final String filePath) throws IOException, NullPointerException {
        File temp = toFile(filePath);

        File parentFile = temp.getParentFile();
        boolean createdDirectory = ensureDirectory(parentFile.getAbsolutePath());
        boolean createdFile = ensureFile(temp.getAbsolutePath());

        if (!createdDirectory || !createdFile) {
            throw new IOException("File could not be created for the filePath:" + filePath);
        }
    }

    /**
     * Reads columns 0 to 3 of the current row in the ChunkRecord constructor's order, so the
     * caller must already have moved the cursor onto a row.
     */
    static ChunkRecord readChunkRecord(final Cursor cursor, final boolean logErrors) {
        return new ChunkRecord(cursor.getLong(0),
                cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
    }

    /**
     * Maps the fixed column positions 0 to 12 of the current row onto a DownloadItem; progress is
     * derived rather than read, e.g. 250 of 1000 bytes gives 25, and column 10 becomes true only
     * for the value 1.
     */
    static DownloadItem readDownloadRecord(final Cursor cursor, final boolean logErrors) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() < 1) {
            return null;
        }

        final long taskId = cursor.getLong(0);
        final int currentStatus = cursor.getInt(3);
        final String url = cursor.getString(1);
        final String filePath = cursor.getString(2);
        final int error = cursor.getInt(7);
        final long totalLength = cursor.getLong(6);
        final int priority = cursor.getInt(8);
        final long downloadedBytes = cursor.getLong(5);
        final List<HeaderPair> headers = parseHeaders(cursor.getString(4), logErrors);
        final int progress = percentOf(downloadedBytes, totalLength);

        return new DownloadItem(taskId, currentStatus, url, filePath, progress, downloadedBytes, totalLength, error, headers, priority, cursor.getLong(9), cursor.getInt(10) == 1, cursor.getString(11), cursor.getInt(12));
    }

    /**
     * Returns null for a null, closed or empty cursor, or when reading the row throws; the early
     * returns inside try still pass through finally, so the cursor is closed in those cases too
     * when autoClose is true.
     */
    static ChunkRecord readFirstChunkRecord(final Cursor cursor, final boolean autoClose, final boolean logErrors) {
        ChunkRecord result = null;
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.isClosed() || cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            result = readChunkRecord(cursor, logErrors);
        } catch (Exception e) {
            if (logErrors) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null && autoClose) {
                cursor.close();
            }
        }
        return result;
    }

    public static DownloadItem readFirstDownloadRecord(final Cursor cursor, final boolean autoClose, final boolean logErrors) {
        DownloadItem result = null;
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.isClosed() || cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            result = readDownloadRecord(cursor, logErrors);
        } catch (Exception e) {
            if (logErrors) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null && autoClose) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Never returns null; a failure part-way keeps the rows already read, so a throw on the third
     * row yields a list of two.
     */
    public static List<DownloadItem> readAllDownloadRecords(final Cursor cursor, final boolean autoClose, final boolean logErrors) {
        List<DownloadItem> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.isClosed() || cursor.getCount() < 1) {
                return result;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(readDownloadRecord(cursor, logErrors));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            if (logErrors) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null && autoClose) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; when listFiles returns null, only the final delete is tried, and its result is
     * ignored.
     */
    public static void deleteRecursively(final File toDelete) {
        if (!toDelete.exists()) {
            return;
        }

        if (toDelete.isDirectory()) {
            File[] children = toDelete.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        toDelete.delete();
    }

    public static boolean deleteFile(final String filePath) {
        return new File(filePath).delete();
    }

    public static boolean fileExists(final String filePath) {
        return new File(filePath).exists();
    }

    public static long currentNanos() {
        return System.nanoTime();
    }

    /**
     * Gives the sibling directory named by the task id, e.g. "/d/out.mp4" with task 7 gives
     * "/d/7"; DownloadTask keeps its chunk files there.
     */
    public static File tempFileFor(final String targetPath, final long taskId) {
        File target = new File(targetPath);
        return new File(target.getParentFile(), String.valueOf(taskId));
    }

    static File toFile(final String filePath) {
        return new File(filePath);
    }

    static long fileLength(final String filePath) {
        return new File(filePath).length();
    }

    /**
     * Dividing as doubles keeps count * 100 from overflowing a long, and the cast truncates, so
     * 999 of 1000 gives 99; only a count at or above the total gives 100.
     */
    public static int percentOf(final long count, final long total) {
        if (total < 1 || count < 1) {
            return 0;
        }

        if (count >= total) {
            return 100;
        }

        return (int) (((double) count / (double) total) * 100.0);
    }

    /**
     * start and now are System.nanoTime readings, as from currentNanos, while required is in
     * milliseconds; a 2,500,000 ns gap converts to 2 ms, so a required value of 3 gives false.
     */
    static boolean hasElapsed(final long start, final long now, final long required) {
        return TimeUnit.NANOSECONDS.toMillis(now - start) >= required;
    }

    /**
     * Each top-level key becomes a HeaderPair with its value read as a string, in the order the
     * JSONObject yields its keys; a JSONException keeps the pairs added before it, often none.
     */
    static List<HeaderPair> parseHeaders(final String jsonStr, final boolean logErrors) {
        List<HeaderPair> headildren = new ArrayList<>();
        try {
            final JSONObject obj = new JSONObject(jsonStr);

            final Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final String val = obj.getString(key);
                headildren.add(new HeaderPair(key, val));
            }
        } catch (JSONException e) {
            if (logErrors) {
                e.printStackTrace();
            }
        }
        return headildren;
    }
}
