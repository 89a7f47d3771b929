/*
 * Loads, on a background thread, the system DownloadManager rows for downloads this app has
 * recorded. First it reads the stored download ids from the app database. It then queries
 * DownloadManager for those ids, limited to pending, running or paused status, and wraps the
 * result in a DownloadManagerCursor. When the database yields no ids, or the query returns no
 * cursor, the load result is null.
 */
package com.test.test.downloader.system;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.test.test.callback.cursor.DownloadManagerCursor;
import com.test.test.database.DatabaseHelper;

import java.util.List;

@SuppressLint("NewApi") public class SystemDownloadsLoader extends CursorLoader{
	
	private DownloadManager downloadManager = null;

	public SystemDownloadsLoader(Context context) {
		super(context);

		// The service is fetched once in the constructor and reused by every background load.
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	@Override
	public Cursor loadInBackground() {

		DatabaseHelper helper = DatabaseHelper.getInstance(getContext().getApplicationContext());
		
		List<Long> downloadIds = 
				helper.getDownloadDao().queryDownloadIds(true);
		
		Cursor cursor = null;
		
		// Skipping the query when there are no ids yields null rather than an unfiltered query.
		if (downloadIds != null && !downloadIds.isEmpty()){
		
			DownloadManager.Query query = new DownloadManager.Query();
			
			long[] ids = new long[downloadIds.size()];
			
			// Starting at -1 with a pre-increment makes the first write land at index 0. Each
			// boxed Long is unboxed into the primitive array that setFilterById needs.
			int index = -1;
			for (Long id : downloadIds) {
				ids[++index] = id;
			}
		
			query.setFilterById(ids);
			// pending, running or paused downloads
			query.setFilterByStatus(DownloadManager.STATUS_PENDING
					| DownloadManager.STATUS_RUNNING
					| DownloadManager.STATUS_PAUSED);
		
			cursor = downloadManager.query(query);
			
			if (cursor != null){
				return new DownloadManagerCursor(cursor);
			}
		}
		
		return null;
	}
}
