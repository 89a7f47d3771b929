/*
 * Shows two cursor-backed lists, active downloads and completed videos, each fed by a
 * LoaderManager loader. The active list is kept fresh by polling: a Handler posts refreshThread,
 * whose run restarts a loader, and each load of loader 1 that has rows posts the next run two
 * seconds later. Polling therefore continues only while active rows exist, and onPause cancels it.
 * A local broadcast with action "M3U8Update" reloads the completed list. Row buttons carry string
 * tags made of an "X_" or "Y_" prefix and a numeric id; resumeDownload and showPopup parse these
 * to re-enqueue a download, ask VideoDownloadService to resume, drop a record, or delete video
 * files on a background task.
 */
package com.test.test;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.snowwhiteapps.downloader.R;
import com.test.test.adapter.CompletedCursorAdapter;
import com.test.test.adapter.DownloadCursorAdapter;
import com.test.test.data.DownloadRecord;
import com.test.test.data.DownloadRepository;
import com.test.test.database.DownloadComponent;
import com.test.test.database.DownloadId;
import com.test.test.download.model.DownloadFile;
import com.test.test.download.model.DownloadInfo;
import com.test.test.download.model.DownloadSelection;
import com.test.test.download.model.DownloadStatus;
import com.test.test.loader.CompletedVideoListLoader;
import com.test.test.loader.DownloadListLoader;
import com.test.test.service.VideoDownloadService;

import java.io.File;

/**
 * Lists active downloads (loader id 1, downloadList) and completed videos (loader id 2,
 * completedList), and handles remove, delete and restart actions from list rows. The ids are
 * fixed: onCreateLoader maps 1 to DownloadListLoader and every other id to
 * CompletedVideoListLoader, and the load callbacks switch on the same numbers.
 */
public class DownloadActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Adapter for completedList; only the loader 2 callbacks swap its cursor.
     */
    private CursorAdapter completedAdapter;

    /**
     * Adapter for downloadList; the item click handler reads the clicked row from its current
     * cursor.
     */
    private CursorAdapter downloadAdapter = null;

    /**
     * Created while the activity is constructed, so it is bound to the main looper and every post
     * of refreshThread runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Used only as a Runnable posted to handler, so its run executes on the handler's thread
     * rather than on a new thread.
     */
    private RefreshThread refreshThread = null;

    /**
     * Last cursor delivered by loader 1, kept only to test whether the active list is empty.
     */
    private Cursor downloadCursor = null;

    /**
     * Created in onCreate from the application context; the restart task and the "X_" remove path
     * use it.
     */
    private DownloadRepository downloadStore = null;

    /**
     * When true, stopRefresh and startRefresh do nothing, RefreshThread reloads loader 2 instead
     * of 1, and the "X_" remove path is skipped; it is also handed to DownloadListLoader when
     * loader 1 is created.
     */
    private boolean busy = false;

    private View emptyView = null;

    /**
     * Gates only startRefresh; scheduleRefresh posts regardless of this flag.
     */
    private boolean refreshEnabled = true;

    private ListView downloadList = null;

    private ListView completedList = null;

    /**
     * Built in onCreate and registered for updateReceiver between onResume and onPause.
     */
    private IntentFilter updateFilter;

    @Override
    public void onPause()
    {
        // The receiver is unregistered and pending refreshes are dropped, so no loader restarts
        // while the activity is in the background.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
        stopRefresh();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration here pairs with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, this.updateFilter);
        // A refresh is posted after one second whatever busy and refreshEnabled hold, which
        // restarts polling that onPause or a row action stopped.
        scheduleRefresh(1000);
        // Completed files may have changed while the activity was paused, so the completed list is
        // reloaded every time it resumes.
        LoaderManager.getInstance(DownloadActivity.this).restartLoader(2, null, this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * removeCallbacks drops every pending post of refreshThread at once; while busy is true the
     * posts are left in place.
     */
    private void stopRefresh()
    {
        if (!busy)
        {
            handler.removeCallbacks(refreshThread);
        }

    }

    /**
     * Called by updateEmptyState after each non-empty load of loader 1; this is what chains the
     * two-second polling.
     */
    private void startRefresh()
    {
        if (!busy && refreshEnabled)
        {
            handler.postDelayed(refreshThread, 2000);
        }
    }

    /**
     * Unlike startRefresh, this ignores busy and refreshEnabled; a delay of 0 runs the refresh on
     * the next pass of the main loop.
     */
    private void scheduleRefresh(long delay)
    {
        handler.postDelayed(refreshThread, delay);
    }

    private class RefreshThread extends Thread
    {
        /**
         * The context argument is not stored.
         */
        public RefreshThread(Context context)
        {

        }

        /**
         * Restarting loader 1 rebuilds the active cursor; the result arrives in onLoadFinished,
         * which may post the next run.
         */
        @Override
        public void run()
        {
            if (DownloadActivity.this != null)
            {
                if (!busy)
                {
                    LoaderManager.getInstance(DownloadActivity.this).restartLoader(1, null, DownloadActivity.this);
                }
                else
                {
                    LoaderManager.getInstance(DownloadActivity.this).restartLoader(2, null, DownloadActivity.this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.downloads_view);

        // Polling and the "X_" remove action both depend on busy starting false.
        busy = false;

        downloadStore = new DownloadRepository(this.getApplicationContext());

        downloadList = findViewById(R.id.listview1);
        completedList = findViewById(R.id.listview2);

        // The action string must match the one used by whoever sends the local broadcast.
        updateFilter = new IntentFilter("M3U8Update");

        // Created before any refresh can be posted, because onResume posts it right after
        // onCreate.
        refreshThread = new RefreshThread(this);

        emptyView = findViewById(R.id.no_selected_video);

        // From Honeycomb the flags constructor is used; flags 0 means no automatic requery and no
        // content observer, so the lists change only when a loader swaps in a new cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            this.downloadAdapter = new DownloadCursorAdapter(this, null, 0);
            this.completedAdapter = new CompletedCursorAdapter(this, null, 0);
        }
        else
        {
            this.downloadAdapter = new DownloadCursorAdapter(this, null, false);
            this.completedAdapter = new CompletedCursorAdapter(this, null, false);
        }

        // Both adapters start with a null cursor; the lists stay empty until the loaders deliver.
        completedList.setAdapter(completedAdapter);
        downloadList.setAdapter(downloadAdapter);

        // Loader 1 feeds the active downloads, loader 2 the completed videos
        LoaderManager.getInstance(DownloadActivity.this).initLoader(1, null, this);
        LoaderManager.getInstance(DownloadActivity.this).initLoader(2, null, this);

        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id)
            {
                // The adapter's own cursor is read, so list position and cursor row line up.
                Cursor crs = downloadAdapter.getCursor();

                if (crs != null)
                {
                    // This moves the shared adapter cursor; the column reads below depend on that
                    // position.
                    crs.moveToPosition(position);
                }
                else
                {
                    return;
                }

                // If fromCode gives null, the click is ignored. Only STATUS_SUCCESS rows open the
                // player.
                DownloadStatus status = DownloadStatus.fromCode(crs.getInt(crs.getColumnIndex(DownloadManager.COLUMN_STATUS)));

                if (status == null)
                {
                    return;
                }

                if (status.equals(DownloadStatus.STATUS_SUCCESS))
                {
                    // Refresh stops while the player is in front; onResume starts it again.
                    stopRefresh();
                    String title = crs.getString(crs.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    // The local URI column of the DownloadManager row becomes the playback
                    // address; VideoActivity reads both extras under these keys.
                    String display = crs.getString(crs.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    Intent playIntent = new Intent(DownloadActivity.this, VideoActivity.class);
                    playIntent.putExtra("com.test.test.videourl", display);
                    playIntent.putExtra("com.test.test.videotitle", title);
                    startActivity(playIntent);

                }
            }

        });
    }

    /**
     * Deletes a finished download's files off the main thread behind a non-cancelable dialog;
     * execute gets one download id, which deleteVideo reads as params[0].
     */
    private class DeleteVideoTask extends AsyncTask<Long, String, Boolean>
    {
        /**
         * Created in onPreExecute on the UI thread and dismissed in showDeleteResult.
         */
        private ProgressDialog progressDialog = null;

        @SuppressWarnings("unused")
        private DownloadSelection download = null;

        @Override
        protected Boolean doInBackground(Long... params)
        {
            return deleteVideo(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showDeleteResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(DownloadActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Deleting your video.");
            progressDialog.show();
        }

        /**
         * Looks the id up through the DAO; a missing row, or one that is already removed or still
         * running, is left untouched and false is returned. Otherwise each segment file is
         * deleted, then the download's own file in the same directory, and the row is marked
         * removed. With a null or empty segment list no file is deleted, yet the status is still
         * updated and true returned.
         */
        protected Boolean deleteVideo(Long... params)
        {
            boolean result = false;

            final DownloadInfo download = DownloadComponent.getInstance(getApplicationContext()).getDao().findById(params[0]);

            if (download != null && download.getStatus().getCode() != DownloadStatus.STATUS_REMOVED.getCode()
                    && download.getStatus().getCode() != DownloadStatus.STATUS_RUNNING.getCode())
            {
                try
                {
                    if (download.getSegments() != null && download.getSegments().size() > 0)
                    {
                        for (DownloadFile fileDownload : download.getSegments())
                        {
                            if (fileDownload.getFileName() != null)
                            {
                                File file = new File(download.getDirectory(), fileDownload.getFileName());

                                if (file.exists())
                                {
                                    // The result of delete is ignored, so a file that cannot be
                                    // deleted does not turn the result to false.
                                    file.delete();
                                }
                            }
                        }

                        File file = new File(download.getDirectory(), download.getFileName());

                        if (file.exists())
                        {
                            file.delete();
                        }
                    }

                    // Success is set before the status update; if updateStatus throws, the catch
                    // below resets it to false.
                    result = true;

                    // Now update the store
                    DownloadComponent.getInstance(getApplicationContext()).getDao()
                            .updateStatus(download.getId(), DownloadStatus.STATUS_REMOVED);
                }
                catch (Exception e)
                {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread; only on success is loader 2 restarted so the completed list drops
         * the video. Exceptions from the toast calls are swallowed.
         */
        protected void showDeleteResult(Boolean result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            try
            {
                if (result)
                {
                    LoaderManager.getInstance(DownloadActivity.this).restartLoader(2, null, DownloadActivity.this);

                    Toast.makeText(DownloadActivity.this, getString(R.string.remove_video), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(DownloadActivity.this, getString(R.string.video_not_removed), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e)
            {
                // nothing
            }
        }
    }

    /**
     * Starts a download again from its stored URL through DownloadManager, off the main thread,
     * behind a non-cancelable dialog.
     */
    private class RestartVideoTask extends AsyncTask<Long, String, Boolean>
    {
        private ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Long... params)
        {
            return restartDownload(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showRestartResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(DownloadActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Restarting your video.");
            progressDialog.show();
        }

        /**
         * Builds a new DownloadManager request from the stored URL and title rather than resuming
         * the old one, removes the old id from both stores, enqueues, and stores the new id. Any
         * exception, for example from getCanonicalFile or the request, yields false.
         */
        protected Boolean restartDownload(Long... params)
        {
            boolean result = false;

            try
            {
                DownloadRecord download = downloadStore.getRecord(params[0]);

                if (download != null)
                {
                    result = false;

                    String downloadDirectory = null;

                    SharedPreferences settingsPrefs = getSharedPreferences(
                            "com.test.test.preferences",
                            Context.MODE_PRIVATE);

                    if (settingsPrefs != null)
                    {
                        // An absent key leaves the directory null, which selects the public
                        // Downloads folder below.
                        downloadDirectory = settingsPrefs.getString("prefsdownloaddirectory", null);
                    }

                    DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(download.getUrl()));

                    downloadRequest.setVisibleInDownloadsUi(true);
                    downloadRequest.setTitle(download.getTitle());

                    if (downloadDirectory == null)
                    {
                        // The title doubles as the file name, for example "clip" is saved as
                        // Downloads/clip.
                        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download.getTitle());
                    }
                    else
                    {

                        File baseFile = new File(downloadDirectory, download.getTitle());

                        // The file named by the title inside the chosen directory is
                        // canonicalized, so "." and ".." parts are resolved before the URI is
                        // built.
                        downloadRequest.setDestinationUri(Uri.fromFile(baseFile.getCanonicalFile()));
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        downloadRequest.allowScanningByMediaScanner();
                    }

                    // The old id is dropped from both stores before enqueueing, so if enqueue
                    // fails neither the old nor a new record remains and result stays false.
                    DownloadComponent.getInstance(getApplicationContext()).getRecordStore().deleteById(params[0]);
                    DownloadActivity.this.downloadStore.removeDownloads(new long[] { params[0] });

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    long downloadId = manager.enqueue(downloadRequest);

                    // Only a positive id counts as success; storing it lets the active list show
                    // the new download.
                    if (downloadId > 0)
                    {
                        DownloadRecord downloadRecord = new DownloadRecord(downloadId);
                        DownloadComponent.getInstance(getApplicationContext()).getRecordStore().insert(new DownloadId(downloadRecord.getId()));
                        result = true;
                    }
                }

                return result;
            }
            catch (Exception e)
            {
                // nothing
                return false;
            }
        }

        /**
         * Called from onPostExecute on the UI thread; it dismisses the dialog and picks the toast
         * from the result.
         */
        protected void showRestartResult(Boolean result)
        {
            super.onPostExecute(result);

            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (result)
            {
                Toast.makeText(DownloadActivity.this, getString(R.string.video_resumed), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(DownloadActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }

            // resumeDownload stopped polling before starting the task, so a refresh is posted at
            // once to restart it.
            scheduleRefresh(0);
        }
    }

    /**
     * Reloads only the completed list; the active list relies on polling.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LoaderManager.getInstance(DownloadActivity.this).restartLoader(2, null, DownloadActivity.this);
        }
    };

    /**
     * Reads the tag stored under R.id.resume_download on the clicked view: "X_42" restarts id 42
     * through RestartVideoTask, "Y_42" sends id 42 with action "resume" to VideoDownloadService.
     * Other prefixes or a null tag do nothing; a non-numeric id throws NumberFormatException,
     * which is not caught here.
     */
    public void resumeDownload(final View caller)
    {
        String tag = (String) caller.getTag(R.id.resume_download);

        if (tag != null)
        {
            if (tag.startsWith("X_"))
            {
                // Polling stops so no reload runs while the old record is being replaced;
                // showRestartResult posts a refresh again.
                stopRefresh();
                long downloadId = Long.parseLong(tag.substring(2));
                RestartVideoTask task = new RestartVideoTask();
                task.execute(downloadId);
            }
            else if (tag.startsWith("Y_"))
            {
                long downloadId = Long.parseLong(tag.substring(2));
                Intent removeIntent = new Intent(DownloadActivity.this, VideoDownloadService.class);
                removeIntent.putExtra("com.test.test.service.download.id", downloadId);
                removeIntent.putExtra("com.test.test.service.action", "resume");
                getApplicationContext().startService(removeIntent);
                Toast.makeText(DownloadActivity.this, "Video will be resumed shortly", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Reads the tag stored under R.id.current_download_context_image: "X_" removes the download
     * entry synchronously on the main thread, "Y_" deletes the video files through
     * DeleteVideoTask. Every Throwable, including a bad id, is swallowed.
     */
    public void showPopup(final View caller)
    {
        try
        {
            String tag = (String) caller.getTag(R.id.current_download_context_image);

            if (tag != null)
            {
                if (tag.startsWith("X_"))
                {
                    stopRefresh();

                    String str = tag.substring(2);

                    if (!busy)
                    {
                        long downloadId = Long.parseLong(str);
                        boolean result = false;

                        // The toast follows the count returned by removeDownloads; the record
                        // store row is deleted either way.
                        if (this.downloadStore.removeDownloads(new long[] { downloadId }) > 0)
                        {
                            result = true;
                        }
                        DownloadComponent.getInstance(getApplicationContext()).getRecordStore().deleteById(downloadId);
                        // Re-establishes the polling stopped above, one second later.
                        scheduleRefresh(1000);

                        if (result)
                        {
                            Toast.makeText(DownloadActivity.this, getString(R.string.remove_video), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(DownloadActivity.this, getString(R.string.video_not_removed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else if (tag.startsWith("Y_"))
                {
                    long videoDownloadId = Long.parseLong(tag.substring(2));
                    new DeleteVideoTask().execute(videoDownloadId);
                }

            }

        }
        catch (Throwable t)
        {
            // nothing
        }
    }

    /**
     * busy is read once when the loader is created, so a later change reaches DownloadListLoader
     * only on the next restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        // Loader 1 lists the active downloads, any other id the completed videos
        if (loaderId != 1)
        {
            return new CompletedVideoListLoader(this);
        }
        else
        {
            return new DownloadListLoader(this, busy);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        switch (loader.getId())
        {
            case 1:
                this.downloadAdapter.swapCursor(cursor);
                downloadCursor = cursor;
                // moveToFirst is false for an empty cursor: with 0 rows the empty view shows and
                // no further refresh is posted from here, so polling waits for onResume or a row
                // action.
                updateEmptyState(downloadCursor == null || !downloadCursor.moveToFirst());
                break;
            case 2:
                this.completedAdapter.swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * With rows, this hides emptyView, shows the list and posts the next refresh. When the list is
     * empty, emptyView shows in place of the list and no refresh is posted from here.
     */
    private void updateEmptyState(boolean empty)
    {
        if (emptyView != null && downloadList != null)
        {
            if (!empty)
            {
                emptyView.setVisibility(View.GONE);
                downloadList.setVisibility(View.VISIBLE);
                startRefresh();

            }
            else
            {
                emptyView.setVisibility(View.VISIBLE);
                downloadList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId())
        {

            case 1:
                this.downloadAdapter.swapCursor(null);
                downloadCursor = null;
                // With the cursor gone the empty view is always shown.
                updateEmptyState(downloadCursor == null);
                break;
            case 2:
                this.completedAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }

    /**
     * Fixed tab index for this screen; VideoHistoryActivity returns 3.
     */
    @Override
    public int getTabIndex()
    {
        return 1;
    }

}
