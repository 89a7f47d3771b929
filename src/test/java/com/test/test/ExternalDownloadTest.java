/*
 * Tests downloads handed to the system DownloadManager, backed by Robolectric's shadow with a
 * query override. DownloadStartTask enqueues an item with the manager and records the returned id
 * through DatabaseHelper's download dao. syncDownloadStatus then reconciles the recorded ids with
 * the statuses set on the shadow's requests. SystemInProgressActivity lists the pending ids from
 * the manager, reloads them as time passes and cancels them.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.snowwhiteapps.downloader.R;
import com.test.test.database.DatabaseHelper;
import com.test.test.database.DownloadId;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.downloader.system.SystemInProgressActivity;
import com.test.test.task.DownloadStartTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalDownloadTest.ObservableDownloadManager.class)
public class ExternalDownloadTest {

    /** The host's DownloadManager, answering with a cursor that takes observers as the system's does. */
    @Implements(DownloadManager.class)
    public static class ObservableDownloadManager extends ShadowDownloadManager {
        /**
         * Copies every row of the shadow's cursor into a MatrixCursor with a fixed column set,
         * taking each value by column name and always writing 0 for the last-modified time; an
         * empty result gives an empty cursor.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Cursor rows = super.query(query);
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};
            MatrixCursor copy = new MatrixCursor(columns);
            for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext()) {
                copy.addRow(new Object[]{rows.getLong(rows.getColumnIndex(columns[0])), rows.getInt(rows.getColumnIndex(columns[1])),
                        rows.getString(rows.getColumnIndex(columns[2])), rows.getString(rows.getColumnIndex(columns[3])),
                        rows.getString(rows.getColumnIndex(columns[4])), rows.getLong(rows.getColumnIndex(columns[5])),
                        rows.getLong(rows.getColumnIndex(columns[6])), 0L});
            }
            return copy;
        }
    }

    private Context context;
    /**
     * The framework DownloadManager, answered by the shadow configured on the class.
     */
    private DownloadManager system;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host numbers its downloads from 0, a real system from 1: another app's download takes 0.
        system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/other.mp4")));
    }

    /**
     * Unwraps the shadow's stored request so a test can read its URI and destination or set its
     * status and sizes.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        ShadowDownloadManager manager = Shadow.extract(system);
        return Shadow.extract(manager.getRequest(id));
    }

    /**
     * Ids returned by queryDownloadIds(true); after a sync the test expects only the running
     * download there and only the successful one under false.
     */
    private List<Long> pending() {
        return DatabaseHelper.getInstance(context).getDownloadDao().queryDownloadIds(true);
    }

    /**
     * Returns the id at the old list size, so it relies on a new id being added at the end of the
     * dao's list.
     */
    private long enqueue(MainActivity activity, String name) {
        DownloadItem item = new DownloadItem(null, "http://127.0.0.1:1/" + name);
        item.setTitle(item.getSavePath());
        DownloadRegistry.getInstance().addItem(null, item);
        int before = pending().size();
        // Runs on the app's task executor, as the app does.
        new DownloadStartTask(activity, null).executeOnExecutor(TaskExecutor.getInstance().getExecutor(), item);
        TestSupport.waitFor(() -> pending().size() == before + 1);
        return pending().get(before);
    }

    @Test
    public void systemDownloadsAreEnqueuedRecordedAndSettled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long done = enqueue(activity, "done.mp4");
        TestSupport.waitFor(() -> "Downloading.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DownloadRegistry.getInstance().getCount());
        assertEquals("http://127.0.0.1:1/done.mp4", request(done).getUri().toString());
        // The destination is the public downloads folder plus the file name.
        File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "done.mp4");
        assertEquals(destination.getAbsolutePath(), request(done).getDestination().getPath());

        long failed = enqueue(activity, "failed.mp4");
        long running = enqueue(activity, "running.mp4");
        // Id 9999 has no request in the shadow; after the sync it appears in neither list.
        DatabaseHelper.getInstance(context).getDownloadDao().insert(new DownloadId(9999));
        destination.getParentFile().mkdirs();
        // The successful download's file exists on disk before the sync.
        destination.createNewFile();
        request(done).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(failed).setStatus(DownloadManager.STATUS_FAILED);
        request(running).setStatus(DownloadManager.STATUS_RUNNING);

        DatabaseHelper.getInstance(context).syncDownloadStatus();
        // The running id stays pending, the failed one and 9999 are dropped, and the successful
        // one moves to the non-pending list.
        assertEquals(List.of(running), pending());
        assertEquals(List.of(done), DatabaseHelper.getInstance(context).getDownloadDao().queryDownloadIds(false));
    }

    @Test
    public void systemDownloadsScreenListsReloadsAndCancels() {
        MainActivity browser = Robolectric.buildActivity(MainActivity.class).setup().get();
        long running = enqueue(browser, "clip.mp4");
        request(running).setStatus(DownloadManager.STATUS_RUNNING);
        // 512 of 2048 bytes shows as 0.50 KB / 2.00 KB at 25%.
        request(running).setTotalSize(2048);
        request(running).setBytesSoFar(512);

        SystemInProgressActivity activity = Robolectric.buildActivity(SystemInProgressActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.status_TextView);
        assertEquals("In-Progress 0.50 KB / 2.00 KB (25%)", status.getText().toString());

        request(running).setBytesSoFar(1024);
        // Idling three seconds lets the screen reload, after which 1024 of 2048 shows 50%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status_TextView))
                .getText().toString().contains("(50%)"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.cancelButton).performClick();
        ShadowDownloadManager manager = Shadow.extract(system);
        // Cancel removes the request from the shadow and the id from the dao, and the screen stays
        // open with its list empty.
        TestSupport.waitFor(() -> pending().isEmpty() && manager.getRequest(running) == null);
        assertFalse(activity.isFinishing());
    }
}
