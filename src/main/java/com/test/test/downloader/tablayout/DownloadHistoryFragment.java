/*
 * Shows downloaded media in a ListView backed by a CursorAdapter, filtered by a LibraryTab picked
 * with filter chips. Every reload runs a DownloadHistoryTask on TaskExecutor for the current
 * filter. onCursorLoaded, clearAndReload and resetStatus post their UI work to a main-looper
 * Handler, so they may be called from any thread. Reloads come from onPostCreate, from chip
 * changes and load requests, from progress status 903, and from system download-complete
 * broadcasts when DownloadUtils.isDisabled() is true. Otherwise the screen listens to
 * DownloadManager2 only between onResume and onPause. Deletes and moves run as DeleteMediaTask and
 * MoveToMediaStoreTask.
 */
package com.test.test.downloader.tablayout;

import app.lifecycle.hooks.ActivityLifecycleHooks;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.google.android.material.chip.ChipGroup;
import com.snowwhiteapps.downloader.R;
import com.test.test.BaseActivity;
import com.test.test.callback.DownloadListener2;
import com.test.test.ui2.DownloadHistoryAdapter;
import com.test.test.download.thread.DownloadManager2;
import com.test.test.download.thread.ProgressListener;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.download.DownloadUtils;
import com.test.test.download.LibraryTab;
import com.test.test.task.DeleteMediaTask;
import com.test.test.task.DownloadHistoryTask;
import com.test.test.task.MoveToMediaStoreTask;
import com.test.test.ui.ProgressDialogHelper;

import java.lang.ref.WeakReference;

public class DownloadHistoryFragment extends BaseActivity implements DownloadListener2, ProgressListener {

    /**
     * Holds the checked chip's view id. It starts as gallery, which matches the tab the first load
     * uses.
     */
    private int filterId = R.id.filter_gallery;
    private ListView listView;
    private CompletionReceiver receiver;
    private IntentFilter intentFilter;
    private Handler handler;
    private ProgressDialogHelper statusHelper;

    /**
     * Maps the chip id to a tab; any id that isn't recognised falls back to GALLERY.
     */
    private LibraryTab currentFilter() {
        if (filterId == R.id.filter_downloads) {
            return LibraryTab.DOWNLOADS;
        } else if (filterId == R.id.filter_gallery) {
            return LibraryTab.GALLERY;
        } else if (filterId == R.id.filter_private_downloads) {
            return LibraryTab.PRIVATE;
        } else {
            return LibraryTab.GALLERY;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void setupFilterChips() {
        // Chips are set up only on Android Q and above; on older versions no listener is attached
        // and the filter stays on gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ChipGroup chipGroup = findViewById(R.id.filter_chip_SS_group);
            chipGroup.setSelectionRequired(true);
            // On exactly Q, the downloads chip is hidden.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                View filterDownloads = chipGroup.findViewById(R.id.filter_downloads);
                filterDownloads.setVisibility(View.GONE);
            }


            chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ChipGroup group, @IdRes int checkedId) {
                    // Selecting the chip that is already active starts no reload.
                    if (checkedId == filterId) {
                        return;
                    }

                    // Stored before loading, so a later refreshList uses the same tab.
                    filterId = checkedId;

                    if (checkedId == R.id.filter_gallery) {
                        TaskExecutor.getInstance().execute(new DownloadHistoryTask(DownloadHistoryFragment.this, LibraryTab.GALLERY));
                    } else if (checkedId == R.id.filter_downloads) {
                        TaskExecutor.getInstance().execute(new DownloadHistoryTask(DownloadHistoryFragment.this, LibraryTab.DOWNLOADS));
                    } else if (checkedId == R.id.filter_private_downloads) {
                        TaskExecutor.getInstance().execute(new DownloadHistoryTask(DownloadHistoryFragment.this, LibraryTab.PRIVATE));
                    }
                }
            });

        }
    }

    @Override
    public void onResult(long id, boolean deleteLocalFile) {
        TaskExecutor.getInstance().execute(new DeleteMediaTask(DownloadHistoryFragment.this, id, deleteLocalFile));
    }

    @Override
    public void onProgress(long id, int status, int progress, long downloaded, long totalLength, int errorCode, String tempPath) {
        // Only progress events with status 903 reload the list; every other status is ignored.
        if (status == 903) {
            refreshList();
        }
    }


    @Override
    public void onDelete(long id) {
        TaskExecutor.getInstance().execute(new MoveToMediaStoreTask(this, id));
    }

    @Override
    protected void onLoadRequested() {
        refreshList();
    }


    @Override
    protected boolean isSelectionAllowed() {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity.RESULT_OK is -1, so this runs for RESULT_OK and lower codes. The request code
        // is passed as the media id.
        if (resultCode <= -1) {
            TaskExecutor.getInstance().execute(new DeleteMediaTask(this, requestCode));
        }
    }


    @Override
    public int getTabIndex() {
        return 3;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_fragment_download_history);
        handler = new Handler(Looper.getMainLooper());

        listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.emptyList));
        // The adapter starts without a cursor and fills in when onCursorLoaded swaps one in.
        DownloadHistoryAdapter adapter = new DownloadHistoryAdapter(this, this, null, false);
        listView.setAdapter(adapter);
        setupBottomNavigation();
        new DownloadHistoryTask(this, LibraryTab.GALLERY);
        statusHelper = new ProgressDialogHelper(this);
        setupFilterChips();


        // The receiver is registered only in this mode, and onDestroy unregisters it under the
        // same check, so the two calls stay paired.
        if (DownloadUtils.isDisabled()) {
            intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            receiver = new CompletionReceiver(this);
            registerReceiver(receiver, intentFilter);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DownloadUtils.isDisabled()) {
            unregisterReceiver(receiver);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DownloadUtils.isNougatOrLater()) {
            ActivityLifecycleHooks.onActivityPaused(this);
        }

        if (!DownloadUtils.isDisabled()) {
            // Paired with addListener in onResume, so DownloadManager2 events arrive only while
            // the screen is in the foreground.
            DownloadManager2.getInstance().removeListener(this);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first list load happens here, after onCreate has set up the handler, adapter and
        // chips.
        refreshList();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            requestPermission(null, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DownloadUtils.isNougatOrLater()) {
            ActivityLifecycleHooks.onActivityResumed(this);
        }


        // Keeps the bottom navigation showing the file button as selected each time the screen
        // returns.
        bottomNavigationView.setSelectedItemId(R.id.fileButton);
        if (!DownloadUtils.isDisabled()) {
            DownloadManager2.getInstance().addListener(this);
        }

    }

    /**
     * Hides the progress dialog and then reloads, both on the main thread.
     */
    public synchronized void clearAndReload() {
        handler.post(() -> {
            statusHelper.dismissProgress();
            refreshList();
        });
    }

    /**
     * changeCursor closes the previous cursor; the change is posted so the adapter changes on the
     * UI thread.
     */
    public synchronized void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        handler.post(() -> {
            ((CursorAdapter) listView.getAdapter()).changeCursor(cursor);
        });
    }

    public void refreshList() {
        TaskExecutor.getInstance().execute(new DownloadHistoryTask(this, currentFilter()));

    }

    /**
     * Shows the progress dialog on the main thread; clearAndReload dismisses it.
     */
    public synchronized void resetStatus() {
        handler.post(() -> {
            statusHelper.showProgress();
        });
    }

    /**
     * Static, so it holds no hidden outer reference. The WeakReference lets the activity be
     * collected while the receiver is still registered.
     */
    static class CompletionReceiver extends BroadcastReceiver {

        WeakReference<DownloadHistoryFragment> fragmentRef;

        public CompletionReceiver(DownloadHistoryFragment activity) {
            fragmentRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadHistoryFragment activity = fragmentRef.get();
            // Broadcasts that arrive after the activity is gone, finishing or destroyed are
            // ignored. isDestroyed is checked only on API 17 and above, where it exists.
            if (activity == null || activity.isFinishing()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return;
            activity.refreshList();
        }
    }
}
