/*
 * Lists the downloads that the system download manager is still working on, and polls to keep the
 * list current. A SystemDownloadsLoader supplies the cursor, and onLoadFinished swaps it into a
 * SystemDownloadsAdapter. When that cursor has rows, a ReloadRunnable is posted for three seconds
 * later, and it restarts the loader, so loads and refreshes keep alternating while rows remain.
 * onPause removes the pending refresh and onResume posts a new one. A tap on a row's cancel button
 * reaches onResult, which removes the download on a background executor and then schedules another
 * refresh.
 */
package com.test.test.downloader.system;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.snowwhiteapps.downloader.R;
import com.test.test.BaseActivity;
import com.test.test.callback.DownloadListener2;
import com.test.test.callback.DownloadNotifier;
import com.test.test.database.DatabaseHelper;
import com.test.test.database.DownloadManagerWrapper;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.download.DownloadUtils;

import java.lang.ref.WeakReference;

public class SystemInProgressActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, DownloadListener2 {

	//Variable#starts-------------------------
	public static final int ALL_DOWNLOADS_LOADER = 1;
	/**
	 * Created in onCreate on the main thread, so posted refreshes run there as well.
	 */
	private Handler handler;
	private ReloadRunnable refreshRunnable;
	private ListView listView;
	//Variable#ends-------------------------

	@Override
	public void onResult(long id, boolean deleteLocalFile) {

		// The deletion runs on the shared executor rather than the main thread, because it touches
		// both the database and DownloadManager.
		new RemoveDownloadTask(this).executeOnExecutor(
				TaskExecutor.getInstance().getExecutor(), id);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		((CursorAdapter) listView.getAdapter()).swapCursor(cursor);
		// Only a non-empty cursor reschedules. A null or empty result stops polling until onResume
		// or a finished removal posts another refresh.
		if (cursor != null && cursor.moveToFirst()) {
			scheduleRefresh();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_fragment_download_history);

		listView = findViewById(R.id.listView);
		View emptyView = findViewById(R.id.emptyList);
		listView.setEmptyView(emptyView);
		// The adapter starts with no cursor and receives one on the first load.
		listView.setAdapter(new SystemDownloadsAdapter(this, this, null, false));
		
		setupBottomNavigation();

		handler = new Handler();
		refreshRunnable = new ReloadRunnable(this);

		// Starts the loader, or reconnects to an existing one, and its result arrives in
		// onLoadFinished.
		getLoaderManager().initLoader(ALL_DOWNLOADS_LOADER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
		return new SystemDownloadsLoader(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		SystemDownloadsAdapter adapter = 
				(SystemDownloadsAdapter) listView.getAdapter();
		// The adapter gives up its reference to the cursor, so the loader can release it.
		adapter.swapCursor(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending refresh stops polling while the activity is not in the foreground.
		handler.removeCallbacks(refreshRunnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		bottomNavigationView.setSelectedItemId(R.id.downloadButton);
		scheduleRefresh();
	}
	
	private void reloadDownloads(){
		// restartLoader throws away the previous load and queries again, so each refresh reads
		// fresh DownloadManager state.
		getLoaderManager().restartLoader(ALL_DOWNLOADS_LOADER, null, this);
	}

	public void scheduleRefresh() {

		// A 3000 ms delay sets the polling interval.
		handler.postDelayed(refreshRunnable, 3000);
	}

	@Override
	public void onDelete(long id) {

		DownloadNotifier.dispatch(this, id);
	}

	/**
	 * Holds the activity weakly, so a slow removal does not keep a finished activity in memory.
	 */
	static class RemoveDownloadTask extends AsyncTask<Long, Void, Boolean> {

		WeakReference<SystemInProgressActivity> activityRef = null;

		RemoveDownloadTask(SystemInProgressActivity activity) {
			super();

			activityRef = new WeakReference<SystemInProgressActivity>(activity);
		}

		@Override
		protected Boolean doInBackground(Long... arg) {

			try {

				SystemInProgressActivity activity = activityRef.get();

				// This returns early once the activity is gone, because the next steps need its
				// application context.
				if (!DownloadUtils.isActivityAlive(activity)) {
					return false;
				}
				
				long downloadId = arg[0];
				
				DatabaseHelper helper = DatabaseHelper.
						getInstance(activity.getApplicationContext());
				
				// The app's database row is deleted first, and then the download is removed from
				// DownloadManager.
				helper.getDownloadDao().deleteById(downloadId);
				new DownloadManagerWrapper(activity.getApplicationContext()).
					remove(downloadId);
				
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			SystemInProgressActivity activity = activityRef.get();

			if (!DownloadUtils.isActivityAlive(activity)) {
				return;
			}
			
			// A refresh is scheduled whatever the result was, as long as the activity is still
			// alive.
			activity.scheduleRefresh();
		}
	}

	/**
	 * Runs on the handler thread and restarts the loader only if the weakly held activity is still
	 * alive. Any throwable is swallowed, so a failed reload just ends this refresh cycle.
	 */
	static class ReloadRunnable implements Runnable {

		WeakReference<SystemInProgressActivity> activityRef = null;

		ReloadRunnable(SystemInProgressActivity activity) {
			super();

			activityRef = new WeakReference<SystemInProgressActivity>(activity);
		}

		@Override
		public void run() {

			try {
				
				SystemInProgressActivity activity = activityRef.get();
				
				if (!DownloadUtils.isActivityAlive(activity)) {
					return;
				}
				
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				SystemInProgressActivity mActivity = activityRef.get();
				if (mActivity == null) {
					return;
				}

				activity.reloadDownloads();
			} catch (Throwable e) {
				// Do nothing
			}
		}
	}

	@Override
	public int getTabIndex() {
		
		// Reports tab index 1.
		return 1;
	}
}
