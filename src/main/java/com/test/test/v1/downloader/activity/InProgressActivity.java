/*
 * Shows the downloads that are still in progress in a list and keeps each row current. On create
 * it registers with the shared DownloadEnvironment's manager as a listener. It then loads the
 * stored requests with statuses 901, 900, 902, -900 and 904 on the shared executor, and the result
 * reaches the adapter only if the activity is still alive. Progress callbacks are posted to a
 * main-looper handler before the adapter is touched. On Android N and later it also resumes,
 * pauses and shows ads, and it keeps the download tab selected in the bottom navigation.
 */
package com.test.test.v1.downloader.activity;

import app.ads.core.AdsHelper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.snowwhiteapps.downloader.R;
import com.test.test.BaseActivity;
import com.test.test.download.DownloadUtils;
import com.test.test.ironsource.InterstitialAdManager;
import com.test.test.download2.DownloadListener2;
import com.test.test.cache.DownloadEnvironment;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.download.thread.ProgressListener;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.download.ui.DownloadListAdapter;
import com.test.test.task.CancelDownloadTask;
import com.test.test.ui.RecyclerViewEmptySupport;
import com.test.test.v1.downloader.service.DownloadServiceController;

import java.lang.ref.WeakReference;
import java.util.List;

public class InProgressActivity extends BaseActivity implements DownloadListener2, ProgressListener {
    private DownloadListAdapter adapter;
    private RecyclerViewEmptySupport recyclerView;
    private DownloadEnvironment environment;
    private Handler handler;

    @Override
    public void onProgress(final long id, final int status, final int progress, final long downloaded, final long total, final int errorCode, final String filePath) {
        // The handler is created in onCreate before the listener is registered, so every callback
        // the manager delivers finds it set. Posting moves the adapter update and the toast onto
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateItem(id, status, errorCode, total, downloaded, progress);

                // 903: download complete
                if (status == 903) {
                    Toast.makeText(InProgressActivity.this, R.string.download_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStatusChanged(final long id, final int status) {
        // Status 904 runs CancelDownloadTask with the shared environment on the TaskExecutor. Any
        // other status sends DownloadService a remove command for the id.
        if (status == 904) {
            TaskExecutor.getInstance().execute(new CancelDownloadTask(this, environment, id));
        } else {
            DownloadServiceController.removeDownload(getApplicationContext(), id);
        }
    }

    @Override
    public void onRemoved(long id) {
        DownloadServiceController.retryDownload(getApplicationContext(), id);
    }

    public void showTasks(List<DownloadItem> items) {
        adapter.addItems(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_fragment_download_inprogress);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setEmptyView(findViewById(R.id.emptyList));
        adapter = new DownloadListAdapter(this);
        recyclerView.setAdapter(adapter);

        // This must come before addListener below, because onProgress posts to this handler as
        // soon as the activity is registered.
        this.handler = new Handler(Looper.getMainLooper());

        setupBottomNavigation();

        environment = DownloadEnvironment.getInstance(getApplicationContext());
        // The same manager instance is used in onDestroy to unregister, so the registration lasts
        // only for this activity's lifetime.
        environment.getManager().addListener(this);

        // The task gets its environment from getEnvironment in its constructor, so the environment
        // must be assigned before this line.
        new LoadTasksTask(this).executeOnExecutor(TaskExecutor.getInstance().getExecutor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the manager no longer delivers progress or status callbacks to the destroyed
        // activity.
        environment.getManager().removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DownloadUtils.isNougatOrLater()) {
            AdsHelper.pauseAds(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bottomNavigationView.setSelectedItemId(R.id.downloadButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAds();
        // The tab is selected again on each resume as well as in onPostCreate, so it stays marked
        // when the activity comes back to the front.
        bottomNavigationView.setSelectedItemId(R.id.downloadButton);
    }


    /**
     * Runs on every resume. On Android N and later it resumes ads, and it shows an interstitial
     * each time the manager reports one is available. Older versions skip ads entirely.
     */
    protected void refreshAds() {
        if (DownloadUtils.isNougatOrLater()) {
            AdsHelper.resumeAds(this);

            if (InterstitialAdManager.getInstance().isAdAvailable()) {
                AdsHelper.showInterstitial();
            }
        }
    }

    @Override
    public int getTabIndex() {
        return 1;
    }

    public DownloadEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Static, and it holds the activity only through a WeakReference, so a running load does not
     * keep a finished activity in memory. The environment is copied in the constructor on the main
     * thread, so doInBackground never reads the activity.
     */
    private static class LoadTasksTask extends AsyncTask<Void, Boolean, List<DownloadItem>> {
        WeakReference<InProgressActivity> activityRef;
        DownloadEnvironment environment;

        LoadTasksTask(InProgressActivity activity) {
            this.activityRef = new WeakReference<InProgressActivity>(activity);
            this.environment = activity.getEnvironment();
        }

        @Override
        protected List<DownloadItem> doInBackground(Void... args) {
            return environment.getCache().getRequestsByStatus(901, 900, 902, -900, 904);
        }

        @Override
        protected void onPostExecute(List<DownloadItem> tasks) {
            super.onPostExecute(tasks);
            // A null list is ignored. A list that arrives after the activity has been collected or
            // is no longer alive is dropped rather than added to a dead adapter.
            if (tasks != null) {
                InProgressActivity activity = activityRef.get();
                if (DownloadUtils.isActivityAlive(activity)) {
                    activity.showTasks(tasks);
                }
            }
        }

    }
}
