/*
 * Tests the in-progress downloads screen against the download database and DownloadManager2's
 * progress dispatch. Requests are inserted with a forced status before the activity starts,
 * dispatchProgress pushes updates into the rows, and button presses either start the service with
 * a command or change the database directly. The second test holds one HLS chunk open on the
 * server so a cancel arrives while the download is still running.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snowwhiteapps.downloader.R;
import com.test.test.cache.CacheFileUtils;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.thread.DownloadManager2;
import com.test.test.media.download.model.DownloadRequest;
import com.test.test.v1.downloader.activity.InProgressActivity;
import com.test.test.v1.downloader.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    private Context context;
    private InProgressActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The file path is the cache folder plus the name, which is why the file created in the first
     * test matches the failed request.
     */
    private long request(String name, int status) {
        DownloadDatabase database = DownloadDatabase.getInstance(context);
        long id = database.insertRequest(new DownloadRequest("http://127.0.0.1:1/" + name, context.getCacheDir().getPath(), name, name), true);
        database.updateStatus(id, status, -1);
        return id;
    }

    /**
     * Measures and lays out the list at 1080 by 1920 on every call, since a view holder exists
     * only for a laid-out position and the rows change between calls.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each call consumes the next started-service intent, so calls must follow the order of the
     * clicks.
     */
    private Intent nextCommand() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void listsUnfinishedDownloadsAndFollowsThem() throws Exception {
        long running = request("running.mp4", 901);
        long failed = request("failed.mp4", 904);
        request("done.mp4", 903);
        File partial = new File(context.getCacheDir(), "failed.mp4");
        partial.createNewFile();

        activity = Robolectric.buildActivity(InProgressActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView);
        // Statuses 901 and 904 are listed and 903 is not, so two rows appear.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // 420 of 1000 bytes at 42 percent; the size shown is the total, 1000 / 1024 = 0.977,
        // printed as "0.98 KB".
        DownloadManager2.getInstance().dispatchProgress(running, 901, 42, 420, 1000, -1, "running.mp4");
        TestSupport.waitFor(() -> ((ProgressBar) row(0).findViewById(R.id.progressBar)).getProgress() == 42);
        assertEquals("Downloading 42% done (File Size : 0.98 KB)", ((TextView) row(0).findViewById(R.id.status_TextView)).getText().toString());

        // Retry a failed one, cancel (through the service) a running one.
        row(1).findViewById(R.id.retryButton).performClick();
        // Retry on the failed row sends ACTION_RETRY with that row's id.
        Intent retry = nextCommand();
        assertEquals(DownloadService.ACTION_RETRY, retry.getStringExtra(DownloadService.ACTION_KEY));
        assertEquals(failed, retry.getLongExtra("swa.vds.service.param.id", 0));
        row(0).findViewById(R.id.pauseResume).performClick();
        // On the running row the same button sends ACTION_REMOVE to the service, which owns the
        // running task.
        Intent remove = nextCommand();
        assertEquals(DownloadService.ACTION_REMOVE, remove.getStringExtra(DownloadService.ACTION_KEY));
        assertEquals(running, remove.getLongExtra("swa.vds.service.param.id", 0));

        // Cancelling a failed one drops its request and its file.
        row(1).findViewById(R.id.pauseResume).performClick();
        // On the failed row the button removes the request and its partial file, and the row
        // disappears.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNull(DownloadDatabase.getInstance(context).getRequest(failed));
        assertFalse(partial.exists());

        // A dispatch with status 903 drops the row, shows the completion toast and reveals the
        // empty-list view.
        DownloadManager2.getInstance().dispatchProgress(running, 903, 100, 1000, 1000, -1, "running.mp4");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(activity.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
    }

    @Test
    public void cancellingARunningHlsDownloadDropsItsRowAndStopsTheService() throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        // reached tells the test the server got the seg2 request; release holds that response back
        // until after the cancel.
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        try {
            server.serve("/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n".getBytes());
            server.serve("/hls/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n#EXTINF:4,\nseg3.ts\n".getBytes());
            server.serve("/hls/low/seg1.ts", "video/mp2t", "one".getBytes());
            server.serve("/hls/low/seg3.ts", "video/mp2t", "three".getBytes());
            // The second chunk is still on its way when the row's cancel is pressed.
            server.http.createContext("/hls/low/seg2.ts", exchange -> {
                reached.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                // Content length 3 matches the three bytes of "two".
                exchange.sendResponseHeaders(200, 3);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("two".getBytes());
                }
            });
            DownloadDatabase database = DownloadDatabase.getInstance(context);
            long id = database.insertRequest(new DownloadRequest(server.url("/hls/master.m3u8"), context.getCacheDir().getPath(), "clip.mp4", "clip"), true);
            activity = Robolectric.buildActivity(InProgressActivity.class).setup().get();
            list = activity.findViewById(R.id.recyclerView);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

            Intent retry = new Intent(context, DownloadService.class).putExtra("swa.vds.service.param.id", id)
                    .putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_RETRY);
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, retry).create().startCommand(0, 1);
            // The download is now blocked on seg2, so the cancel lands mid-download.
            assertTrue(reached.await(15, TimeUnit.SECONDS));
            row(0).findViewById(R.id.pauseResume).performClick();
            // The remove command goes to the same service instance as start id 2, so the service
            // that runs the task handles the cancel.
            service.withIntent(nextCommand()).startCommand(0, 2);
            // The task stops before the held chunk is released; releasing then lets the blocked
            // server thread finish.
            TestSupport.waitFor(() -> !DownloadManager2.getInstance().isRunning(id));
            release.countDown();

            // With nothing left to run the service stops itself and the list empties.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0 && shadowOf(service.get()).isStoppedBySelf());
            assertNull(database.getRequest(id));
            // The temporary chunk folder for the cancelled request is deleted too.
            assertFalse(CacheFileUtils.tempFileFor(new File(context.getCacheDir(), "clip.mp4").getPath(), id).exists());
        } finally {
            // Counting down again frees the server thread if an assertion failed first; a latch
            // already at zero is left unchanged.
            release.countDown();
            server.stop();
        }
    }
}
