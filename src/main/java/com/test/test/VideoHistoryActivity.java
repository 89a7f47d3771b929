/*
 * Shows the video history in a grid fed by loader 1, which starts only once write access to
 * storage is granted, or at once before Android M. Tapping a cell plays it in VideoActivity; a
 * long press opens a contextual action bar for multiple selection whose delete action removes the
 * chosen videos from MediaStore on a background task with a progress dialog. While resumed, a
 * local "DownloadCompleted" broadcast reloads the grid.
 */
package com.test.test;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.snowwhiteapps.downloader.R;
import com.test.test.adapter.HistoryCursorAdapter;
import com.test.test.loader.HistoryLoader;

import java.util.HashSet;
import java.util.Set;

public class VideoHistoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private GridView gridView;

    /**
     * Besides the cursor it keeps the selection state that the action mode callbacks update and
     * the delete action reads.
     */
    private HistoryCursorAdapter historyAdapter;

    private View emptyView = null;

    /**
     * Created when delete is chosen, updated by each progress step and dismissed when the task
     * ends.
     */
    private ProgressDialog deleteDialog;

    private IntentFilter completedFilter;

    /**
     * On Android M and later the grid is reloaded only while the storage permission is held,
     * matching the condition under which the loader is first started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(VideoHistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    LoaderManager.getInstance(VideoHistoryActivity.this).restartLoader(1, null, VideoHistoryActivity.this);
                }
            }
            else
            {
                LoaderManager.getInstance(VideoHistoryActivity.this).restartLoader(1, null, VideoHistoryActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_history_gridview_layout);

        gridView = findViewById(R.id.gridview);

        emptyView = findViewById(R.id.no_selected_video);

        // From Honeycomb the flags constructor is used; flags 0 disables automatic requery, so the
        // grid changes only when the loader swaps cursors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            historyAdapter = new HistoryCursorAdapter(this, null, 0);
        }
        else
        {
            historyAdapter = new HistoryCursorAdapter(this, null, false);
        }

        completedFilter = new IntentFilter("DownloadCompleted");

        gridView.setAdapter(historyAdapter);

        // In this mode a long press starts the contextual action bar and each check change reaches
        // the listener below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            // Number of checked cells shown in the bar title; reset when the bar is created and
            // when delete is chosen.
            private int selectedCount = 0;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                // Return false if nothing is done
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Clear the selected flags when the CAB is removed
                historyAdapter.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Inflate the menu for the CAB
                selectedCount = 0;
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.contextual_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId())
                {
                    case R.id.item_delete:

                        selectedCount = 0;

                        Set<Long> selected = new HashSet<Long>();
                        // The ids are copied into a new set, so the task's set is independent of
                        // the selection clearing that follows when the bar closes.
                        selected.addAll(historyAdapter.getSelectedIds());

                        // The dialog starts at zero, for example "Deleted 0/3" for three selected
                        // videos.
                        deleteDialog = ProgressDialog.show(VideoHistoryActivity.this,
                                "", "Deleted 0/" + selected.size(),
                                true);

                        new DeleteSelectedTask().execute(selected);

                        // Action picked, so close the CAB
                        mode.finish();
                        break;
                    default:

                        break;
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                    long id, boolean checked)
            {
                // Keep the adapter's selection and the CAB title in step

                if (checked)
                {
                    selectedCount++;
                    historyAdapter.setNewSelection(position, checked);
                }
                else
                {
                    selectedCount--;
                    historyAdapter.removeSelection(position);
                }

                // Example: two cells checked and one unchecked gives "1 selected".
                mode.setTitle(selectedCount + " selected");
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Column indexes are positional: index 3 is passed as the video address and index
                // 2 as the title, so they follow HistoryLoader's column order.
                historyAdapter.getCursor().moveToPosition(position);
                Intent playIntent = new Intent(VideoHistoryActivity.this, VideoActivity.class);
                playIntent.putExtra("com.test.test.videourl", historyAdapter.getCursor().getString(3));
                playIntent.putExtra("com.test.test.videotitle", historyAdapter.getCursor().getString(2));
                startActivity(playIntent);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                    View view, int position, long id)
            {

                // Flips the cell's checked state using the adapter's record of it; returning false
                // does not consume the long press.
                gridView.setItemChecked(position, !historyAdapter.isPositionChecked(position));

                return false;
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has set the content view, which the rationale Snackbar attaches to.
        ensureStoragePermission();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new HistoryLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        this.historyAdapter.swapCursor(cursor);
        // An empty or null cursor shows the empty view in place of the grid.
        updateEmptyView(cursor == null || !cursor.moveToFirst());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The empty view is not updated here.
        this.historyAdapter.swapCursor(null);
    }

    @Override
    public int getTabIndex()
    {
        return 3;
    }

    private void updateEmptyView(boolean empty)
    {
        if (emptyView != null && gridView != null)
        {
            if (!empty)
            {
                emptyView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, completedFilter);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 matches both permission requests in ensureStoragePermission; on denial nothing is
        // loaded.
        if (requestCode == 0)
        {
            // Received permission result for the storage permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission has been granted, the video list can be loaded
                LoaderManager.getInstance(VideoHistoryActivity.this).initLoader(1, null, this);
            }
        }
    }

    /**
     * Deletes a set of MediaStore video ids off the main thread and reports each step to
     * deleteDialog.
     */
    class DeleteSelectedTask extends AsyncTask<Set<Long>, Integer, Void>
    {
        /**
         * Holds the total number of ids, set before the loop and used as the denominator of the
         * progress text.
         */
        int deletedCount = 0;

        @Override
        protected Void doInBackground(Set<Long>... params)
        {
            return deleteSelected(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onDeleteFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            showProgress(values);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after all deletions: clears the selection, reloads the grid and
         * closes the dialog.
         */
        protected void onDeleteFinished(Void result)
        {
            super.onPostExecute(result);
            historyAdapter.clearSelection();
            LoaderManager.getInstance(VideoHistoryActivity.this).restartLoader(1, null, VideoHistoryActivity.this);
            deleteDialog.dismiss();
        }

        protected void showProgress(Integer... values)
        {
            super.onProgressUpdate(values);

            // Example: after the second of three deletions the dialog reads "Deleted 2/3".
            deleteDialog.setMessage(String.format("Deleted %d/%d", values[0], deletedCount));
        }

        /**
         * Each id is appended to the external video content URI and deleted through the content
         * resolver, one progress step per id. The delete count is not checked, so progress counts
         * attempts; an empty set deletes nothing and leaves the total at 0, and onDeleteFinished
         * still reloads and dismisses the dialog.
         */
        protected Void deleteSelected(Set<Long>... params)
        {
            Set<Long> selectedIds = params[0];

            if (!selectedIds.isEmpty())
            {
                deletedCount = selectedIds.size();
                int currentCount = 0;

                for (Long item : selectedIds)
                {
                    VideoHistoryActivity.this.getContentResolver()
                            .delete(ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    item), null, null);

                    publishProgress(++currentCount);
                }
            }

            return null;
        }
    }

    /**
     * Before Android M, or with the permission already held, the loader starts at once. Otherwise
     * the permission is requested with code 0, directly or after the user accepts the rationale
     * Snackbar, and onRequestPermissionsResult starts the loader if it is granted.
     */
    protected void ensureStoragePermission()
    {
        // Check if the storage permission has been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {

                // Write access to storage has not been granted.

                // Provide an additional rationale to the user if the permission was not previously
                // granted and the user would benefit from additional context for the use of the
                // permission. For example if the user has previously denied the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {

                    // Display a SnackBar with a button to request the missing permission.
                    Snackbar.make(findViewById(android.R.id.content),
                            "Provide All Video downloader read-write access to file storage",
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.yes, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Request the permission
                            ActivityCompat.requestPermissions(VideoHistoryActivity.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    0);
                        }
                    }).show();

                }
                else
                {

                    // Request the permission. The result will be received in onRequestPermissionsResult().
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                }
            }
            else
            {
                // Permission has already been granted
                LoaderManager.getInstance(VideoHistoryActivity.this).initLoader(1, null, this);
            }
        }
        else
        {
            LoaderManager.getInstance(VideoHistoryActivity.this).initLoader(1, null, this);
        }
    }
}
