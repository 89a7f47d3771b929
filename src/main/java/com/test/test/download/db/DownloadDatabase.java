/*
 * Stores download requests and their part counts in a two-table SQLite database, reached through
 * one shared helper instance. Callers insert a request row with status 900 and move it along with
 * updateStatus, updateFileSize and updateGallery. They read rows back through queryRequest,
 * buildStatusQuery or queryCompleted. Writes run inside explicit transactions on the single
 * writable handle opened in the constructor, and each write runs under the instance lock so writes
 * do not interleave. Most failures are printed and turned into a false, -1 or null result;
 * executeSql and existsByPath throw instead.
 */
package com.test.test.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.test.test.download.exception.AbortException;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.DownloadRequest;
import com.test.test.cache.CacheFileUtils;
import com.test.test.cache.ErrorUtils;

import java.util.Date;
import java.util.List;

public final class DownloadDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and then shared by every caller; finalize closes it.
     */
    private static DownloadDatabase instance;

    private static final String DB_NAME = "swa.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases; onUpgrade handles
     * the step from version 1 to this version 2.
     */
    private static final int DB_VERSION = 2;
    /**
     * Opened once in the constructor and used by every query and write; every transaction below
     * begins and ends on this handle.
     */
    private final SQLiteDatabase database;
    /**
     * Gates the stack-trace printing in the catch blocks.
     */
    private boolean printErrors = true;
    /**
     * Takes three column names and then three values, substituted raw by String.format, so string
     * values must already be SQL-quoted, as insertMuInfo does with sqlEscapeString.
     */
    private String insertFormat = "insert into %s (%s,%s,%s) values (%s,%s,%s)";


    private DownloadDatabase( Context context ) {
        super( context, DB_NAME, null, DB_VERSION );
        // getWritableDatabase creates or upgrades the file here, so onCreate or onUpgrade runs
        // during the first getInstance call.
        database = getWritableDatabase();
    }

    /**
     * The null check on context only matters before the first instance exists; afterwards any
     * context, even null, returns the shared instance.
     */
    public static DownloadDatabase getInstance( Context context ) {
        if ( instance != null ) {
            return instance;
        } else if ( context == null ) {
            throw new NullPointerException( "Context cannot be null" );
        } else {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a helper.
            synchronized ( DownloadDatabase.class ) {
                if ( instance == null ) {
                    // The application context is kept rather than the context passed in, which may
                    // live for a shorter time than the singleton.
                    instance = new DownloadDatabase( context.getApplicationContext() );
                }
            }
            return instance;
        }
    }

    /**
     * Deletes completed rows (status 903) whose file path is set but no longer exists on disk, as
     * judged by CacheFileUtils.fileExists.
     */
    public synchronized void removeMissingFiles() {
        Cursor cursor = database.rawQuery( "SELECT _id, _file_path FROM requests WHERE _status = 903", null );
        if ( cursor == null ) {
            return;
        }
        // An empty result returns before any transaction is opened, closing the cursor first.
        if ( cursor.getCount() < 1 ) {
            cursor.close();
            return;
        }
        try {
            // deleteRequest opens and ends its own transaction inside this one, and Android's
            // SQLiteDatabase nests it, so the deletes commit only when this outer transaction ends
            // successfully; its synchronized call re-enters the monitor already held here.
            database.beginTransaction();
            cursor.moveToFirst();
            while ( !cursor.isAfterLast() ) {
                String filePath = cursor.getString( cursor.getColumnIndex( "_file_path" ) );
                // Rows with a null path are kept; only a set path whose file is gone removes the
                // row.
                if ( filePath != null && !CacheFileUtils.fileExists( filePath ) ) {
                    long requestId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                    deleteRequest( requestId );
                }
                cursor.moveToNext();
            }
            // Skipped if any step throws SQLiteException, so endTransaction below rolls back every
            // delete of this pass.
            database.setTransactionSuccessful();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        // endTransaction runs even after a failure, so the transaction opened above is always
        // closed before the cursor.
        try {
            database.endTransaction();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true when the delete ran and endTransaction completed. Returns false after a failed
     * delete was rolled back, or if ending throws.
     */
    public synchronized boolean deleteRequest( long downloadId ) {
        boolean deleted = false;
        try {
            database.beginTransaction();
            // The id is a long concatenated into the SQL, so it needs no quoting.
            database.execSQL( "DELETE FROM requests WHERE _id = " + downloadId );
            database.setTransactionSuccessful();
            deleted = true;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
            return deleted;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The new row id comes from CacheFileUtils.currentNanos. The row starts with status 900,
     * headers "{}", zero written and total bytes, priority 600 and error -1, and the method
     * returns -1 instead of the id when the insert fails.
     */
    public long insertRequest( @NonNull DownloadRequest request, boolean listInDownloads ) {
        long downloadId = CacheFileUtils.currentNanos();
        try {
            // _gallery = 0 marks a request that is listed among the completed downloads
            if ( !insertRow( downloadId, request.getUrl(), request.getFilePath(), 900,
                    "{}", 0, 0, 600, -1, request.getTitle(),
                    request.getType(), listInDownloads ? 0 : 1 ) ) {
                // insertRow reports failure by throwing AbortException from executeSql, so this
                // throw covers only a false return; either way the catch below turns it into -1.
                throw new AbortException( "could not insert request", -117 );
            }
        } catch ( AbortException e ) {
            // For example, a second request for a file path already stored breaks the
            // unique(_file_path) constraint and ends here, so the caller gets -1.
            downloadId = -1;
        }

        return downloadId;
    }

    /**
     * Returns a cursor for the row with this id, possibly empty, which the caller must close;
     * returns null only if the query throws SQLiteException.
     */
    public synchronized Cursor queryRequest( long downloadId ) {
        try {
            return database.rawQuery( "SELECT * FROM requests WHERE _id = " + downloadId, null );
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public DownloadItem getRequest( long requestId ) {
        // A null cursor from queryRequest is passed on unchanged.
        return CacheFileUtils.readFirstDownloadRecord( queryRequest( requestId ), true, false );
    }

    /**
     * Closes the handle and the shared helper when this object is collected; any Throwable from
     * closing is swallowed so super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if ( database != null ) {
                database.close();
            }
            if ( instance != null ) {
                instance.close();
            }
        } catch ( Throwable e ) {
        }
        super.finalize();
    }

    /**
     * Selects rows with status 903 and _gallery 0, highest _id first; returns null when the query
     * throws, otherwise a cursor the caller must close.
     */
    public Cursor queryCompleted( String orderBy ) {
        Cursor cursor = null;
        try {
            final StringBuilder query = new StringBuilder( 120 );

            query.append( "select " ).append( "_id" ).append( ", " );
            query.append( "_title" ).append( ", " );
            query.append( "_title" ).append( ", " );
            query.append( "_file_path" ).append( " , " );
            query.append( "_file_size" ).append( "," );
            query.append( DatabaseUtils.sqlEscapeString( orderBy ) );
            query.append( " from " );
            query.append( "requests" );
            query.append( " WHERE " );
            query.append( "_status" ).append( " = " ).append( 903 );
            query.append( " and " );
            query.append( "_gallery" ).append( " = " ).append( " 0 " );
            query.append( " order by " ).append( "_id" ).append( " desc " );

            cursor = database.rawQuery( query.toString(), null );
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Returns the requests whose status is one of the given codes, in ascending _id order;
     * getRequestsByStatus(902, 904) would list the paused and failed rows.
     */
    public List<DownloadItem> getRequestsByStatus( int... statuses ) {
        return CacheFileUtils.readAllDownloadRecords( buildStatusQuery( statuses ), true, false );
    }

    public synchronized Cursor queryMuInfo( long requestId ) {
        return database.rawQuery( "SELECT * FROM muInfo WHERE _id = " + requestId, null );
    }


    /**
     * Example: (900, 901) builds SELECT * FROM requests WHERE _status IN ( 900,901 )  order by _id
     * asc; a null return means the query threw.
     */
    Cursor buildStatusQuery( int... statuses ) {
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder( 80 );

            builder.append( "SELECT " );
            builder.append( "*" );
            builder.append( " FROM " );
            builder.append( "requests" );
            builder.append( " WHERE " );
            builder.append( "_status" );
            builder.append( " IN ( " );
            // At least one status is required: an empty array throws
            // ArrayIndexOutOfBoundsException here, which the SQLiteException catch does not
            // handle.
            builder.append( statuses[ 0 ] );
            for ( int i = 1; i < statuses.length; i++ ) {
                builder.append( "," ).append( statuses[ i ] );
            }
            builder.append( " ) " );
            builder.append( " order by " ).append( "_id" ).append( " asc " );

            cursor = database.rawQuery( builder.toString(), null );
        }
        catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // unique( _file_path ) allows one request per target file; _gallery defaults to 1, which
        // queryCompleted excludes, and _retry defaults to 0.
        db.execSQL( "CREATE TABLE requests ( _id INTEGER PRIMARY KEY NOT NULL, _url TEXT NOT NULL, _file_path TEXT NOT NULL, _status INTEGER NOT NULL, _headers TEXT NOT NULL, _written_bytes INTEGER NOT NULL, _file_size INTEGER NOT NULL, _error INTEGER NOT NULL, _priority INTEGER NOT NULL, _time INTEGER NOT NULL, _gallery INTEGER DEFAULT 1, _title TEXT ,_type INTEGER DEFAULT 0 ,_retry INTEGER DEFAULT 0, unique( _file_path ) )" );
        // Indexes the _time, _status and _error columns; _status is the filter used by
        // buildStatusQuery, pauseAll, removeMissingFiles and hasActiveRequests.
        db.execSQL( "CREATE INDEX table_time ON requests ( _time)" );
        db.execSQL( "CREATE INDEX table_status ON requests ( _status)" );
        db.execSQL( "CREATE INDEX table_error ON requests ( _error)" );

        // muInfo rows use the request id as _id and count a request's parts and the parts
        // downloaded so far, which start at 0.
        db.execSQL( "CREATE TABLE muInfo (_id INTEGER PRIMARY KEY,_url TEXT,noofparts INTEGER ,noofpartsdownloaded INTEGER DEFAULT 0)" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // Only version 1 needs a step; onCreate already creates _retry, so a database created at
        // version 2 never reaches this.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE requests ADD COLUMN _retry INTEGER DEFAULT 0" );
        }
    }

    /**
     * Builds a full INSERT from insertPrefix, buildInsertValues and statementSeparator and runs it
     * through executeSql; failures arrive as AbortException, not as false.
     */
    synchronized boolean insertRow( long requestId, String url, String filePath, int status, String headers, long currentBytes, long totalBytes, int priority, int error,
            String title, int type, int gallery ) {
        String values = buildInsertValues( requestId, url, filePath, status, headers, currentBytes, totalBytes, priority, error, title, type, gallery );
        String statement = insertPrefix() + values + statementSeparator();
        return executeSql( statement );
    }

    /**
     * Returns false only for a null statement. Any failure of execSQL or endTransaction is printed
     * and rethrown as an unchecked AbortException, whose code comes from ErrorUtils.toErrorCode
     * applied to the message.
     */
    synchronized boolean executeSql( String sql ) {
        if ( sql == null ) {
            return false;
        }
        try {
            database.beginTransaction();
            database.execSQL( sql );
            database.setTransactionSuccessful();
        }
        catch ( Exception e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
            throw new AbortException( e.getMessage(), ErrorUtils.toErrorCode( e.getMessage() ) );
        }
        finally {
            try {
                // Runs after both success and failure; if execSQL already threw and this also
                // throws, the AbortException thrown here replaces the earlier one.
                database.endTransaction();
            }
            catch ( SQLiteException e ) {
                if ( printErrors ) {
                    e.printStackTrace();
                }
                throw new AbortException( e.getMessage(), ErrorUtils.toErrorCode( e.getMessage() ) );
            }
        }
        return true;
    }

    /**
     * partCount is stored in noofparts. For example, (5, "a", 3) gives insert into muInfo
     * (_id,_url,noofparts) values (5,'a',3).
     */
    public synchronized boolean insertMuInfo( long requestId, String url, int partCount ) {
        // Failures surface as AbortException from executeSql, so the caller gets either true or an
        // exception.
        String query = String.format( insertFormat, "muInfo", "_id", "_url", "noofparts", String.valueOf( requestId ), DatabaseUtils.sqlEscapeString( url ), String.valueOf( partCount ) );
        return executeSql( query );
    }

    /**
     * True when at least one request row has exactly this file path. The path is quoted with
     * sqlEscapeString, SQLiteException is printed and rethrown, and the cursor is closed on every
     * exit.
     */
    public boolean existsByPath( String filePath ) throws Exception {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT 1 FROM requests WHERE _file_path = " + DatabaseUtils.sqlEscapeString( filePath ) + " LIMIT 1", null );
            if ( cursor == null ) {
                return false;
            } else {
                if ( cursor.moveToFirst() ) {
                    return true;
                }
                    return false;
            }
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Sets _written_bytes from downloadedBytes and _file_size from totalBytes. The result tracks
     * only endTransaction: an UPDATE that threw is rolled back because setTransactionSuccessful
     * was skipped, and the method still returns true.
     */
    public synchronized boolean updateFileSize( long downloadId, long downloadedBytes, long totalBytes ) {
        try {
            database.beginTransaction();
            database.execSQL( "UPDATE requests SET _file_size = " + totalBytes + ", _written_bytes = " + downloadedBytes + " WHERE _id = " + downloadId );
            database.setTransactionSuccessful();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
            return true;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets muInfo.noofpartsdownloaded for the request; it follows the same result rule as
     * updateFileSize.
     */
    public synchronized boolean updatePartsDownloaded( long downloadId, int partsDownloaded ) {
        try {
            database.beginTransaction();
            database.execSQL( "UPDATE muInfo SET noofpartsdownloaded = " + partsDownloaded + " WHERE _id = " + downloadId );
            database.setTransactionSuccessful();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
            return true;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets _gallery, where 0 makes a finished request show up in queryCompleted; unlike the other
     * updates, any other Throwable from endTransaction is also swallowed and gives false.
     */
    public synchronized boolean updateGallery( long downloadId, int inGallery ) {
        try {
            database.beginTransaction();
            database.execSQL( "UPDATE requests SET _gallery = " + inGallery + " WHERE _id = " + downloadId );
            database.setTransactionSuccessful();

        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
            return true;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        } catch ( Throwable throwable ) {
        }
        return false;
    }

    /**
     * Same as updateStatusWithError with resetRetry set, so _retry goes back to 0.
     */
    public synchronized boolean updateStatus( long downloadId, int status, int error ) {
        return updateStatusWithError( downloadId, status, error, true );
    }

    /**
     * Example: (7, 904, 3, false) runs UPDATE requests SET _status = 904, _error = 3 WHERE _id = 7
     * and leaves _retry as it was; with resetRetry true it also appends , _retry = 0.
     */
    public synchronized boolean updateStatusWithError( long downloadId, int status, int error, boolean resetRetry ) {
        try {
            database.beginTransaction();
            StringBuilder builder = new StringBuilder();
            builder.append( "UPDATE " ).append( "requests" ).append( " SET " );
            builder.append( "_status" ).append( " = " ).append( status ).append( ", " );
            builder.append( "_error" ).append( " = " ).append( error );
            if ( resetRetry ) {
                builder.append( ", _retry = 0" );
            }
            builder.append( " WHERE " ).append( "_id" ).append( " = " ).append( downloadId );
            String updateQuery = builder.toString();
            database.execSQL( updateQuery );
            database.setTransactionSuccessful();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
            return true;
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Moves every waiting (900) or downloading (901) request to paused (902) in one statement,
     * using the labels the list adapter gives these codes.
     */
    public synchronized void pauseAll() {
        try {
            database.beginTransaction();
            database.execSQL( "UPDATE requests SET _status = 902 WHERE _status IN ( 901,900)" );
            database.setTransactionSuccessful();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
        try {
            database.endTransaction();
        } catch ( SQLiteException e ) {
            if ( printErrors ) {
                e.printStackTrace();
            }
        }
    }

   /**
    * Not synchronized. True when at least one row has status 900 or 901, with LIMIT 1 keeping the
    * cursor to one row at most; the cursor is closed before returning.
    */
   public  boolean hasActiveRequests() {
        Cursor runningCursor = database.rawQuery( "SELECT _id FROM requests WHERE _status IN ( 900,901 ) LIMIT 1", null );
        boolean hasRunning = runningCursor != null && runningCursor.getCount() > 0;
        if ( runningCursor != null ) {
            runningCursor.close();
        }
        return hasRunning;
    }

    /**
     * Ends the statement that insertRow builds.
     */
    String statementSeparator() {
        return ";";
    }

    /**
     * The column order here must match the value order in buildInsertValues, with _error before
     * _priority and _gallery last.
     */
    String insertPrefix() {
        return "INSERT INTO requests ( _id, _url, _file_path, _status, _headers, _written_bytes, _file_size, _error, _priority, _time, _title,_type,_gallery ) VALUES ";
    }

    /**
     * Strings are quoted with sqlEscapeString, numbers are appended as they are, and _time is the
     * current time in epoch milliseconds.
     */
    String buildInsertValues( long requestId, String url, String filePath, int status, String headers, long currentBytes, long totalBytes, int priority, int error, String title, int type, int gallery  ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "( " ).append( requestId );
        builder.append( ", " ).append( DatabaseUtils.sqlEscapeString( url ) );
        builder.append( ", " ).append( DatabaseUtils.sqlEscapeString( filePath ) );
        builder.append( ", " ).append( status );
        builder.append( ", " ).append( DatabaseUtils.sqlEscapeString( headers ) );
        builder.append( ", " ).append( currentBytes );
        builder.append( ", " ).append( totalBytes );
        // error is written before priority to match the _error, _priority column order in
        // insertPrefix.
        builder.append( ", " ).append( error );
        builder.append( ", " ).append( priority );
        builder.append( "," ).append( new Date().getTime() );
        // A null title is appended as the bare word null, which SQLite stores as NULL rather than
        // as the text 'null'.
        builder.append( "," ).append( title == null ? null : DatabaseUtils.sqlEscapeString( title ) );
        builder.append( "," ).append( type );
        builder.append( "," ).append( gallery );
        builder.append( " )" );
        return builder.toString();
    }

}
