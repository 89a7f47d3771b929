/*
 * Covers the older screens and the segment download service. Service tests start
 * VideoDownloadService with intents carrying an action, a playlist URL and a folder, then follow
 * the DownloadInfo row the DAO stores while segments come from a local TestSupport.Server. Screen
 * tests seed the system DownloadManager, the app's download tables and MediaStoreProvider, then
 * work DownloadActivity, VideoHistoryActivity and VideoActivity through list rows, dialogs, toasts
 * and started intents. setUp serves a master playlist naming one variant with three segments but
 * serves only two of them, and each test decides whether the third exists.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.snowwhiteapps.downloader.R;
import com.test.test.database.DatabaseHelper;
import com.test.test.database.DownloadComponent;
import com.test.test.database.DownloadDao;
import com.test.test.database.DownloadId;
import com.test.test.download.model.DownloadFile;
import com.test.test.download.model.DownloadInfo;
import com.test.test.download.model.DownloadStatus;
import com.test.test.service.VideoDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * ObservableDownloadManager replaces the download manager's shadow for every test here;
 * systemRequest extracts it as a ShadowDownloadManager, so it has to be one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalDownloadTest.ObservableDownloadManager.class)
public class OlderScreensTest {

    private Context context;
    private TestSupport.Server server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // DownloadComponent keeps its instance in a private static field; clearing it by
        // reflection means a component from an earlier test is no longer held there.
        Field component = DownloadComponent.class.getDeclaredField("instance");
        component.setAccessible(true);
        component.set(null, null);
        context = RuntimeEnvironment.getApplication();
        server = new TestSupport.Server();
        // Merged videos and segment part files are written here, inside the app's external files
        // directory.
        folder = new File(context.getExternalFilesDir(null), "segments");
        folder.mkdirs();
        // The master names its single variant by the relative path low/index.m3u8, which resolves
        // against /hls/.
        server.serve("/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n".getBytes());
        server.serve("/hls/low/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n#EXTINF:4,\nseg3.ts\n".getBytes());
        // seg1 serves "AA" and seg2 "BB"; seg3 is left unserved here.
        server.serve("/hls/low/seg1.ts", "video/mp2t", "AA".getBytes());
        server.serve("/hls/low/seg2.ts", "video/mp2t", "BB".getBytes());
    }

    @After
    public void tearDown() {
        // setUp starts a new server for each test, so each one is stopped afterwards.
        server.stop();
    }

    private DownloadDao dao() {
        // Looked up on every call instead of kept in a field, so it always comes from the current
        // component.
        return DownloadComponent.getInstance(context).getDao();
    }

    private void start(Intent command) {
        // Each call builds a new service instance and delivers the command with start id 1.
        Robolectric.buildService(VideoDownloadService.class, command).create().startCommand(0, 1);
    }

    private Intent command(String action) {
        // The action extra selects the command; these tests use "new" and "resume".
        return new Intent(context, VideoDownloadService.class).putExtra("com.test.test.service.action", action);
    }

    @Test
    public void segmentDownloadMergesResumesAndPausesOnFailure() throws Exception {
        // seg3 is missing: the download stops paused after two segments.
        start(command("new").putExtra("com.test.test.service.url", server.url("/hls/master.m3u8"))
                .putExtra("com.test.test.service.path", folder.getPath()));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is titled with the last path segment of the playlist URL.
        assertEquals("master.m3u8", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        // The row may not exist on the first checks, hence the null test before reading its
        // status.
        TestSupport.waitFor(() -> dao().findById(1) != null && dao().findById(1).getStatus() == DownloadStatus.STATUS_PAUSED);
        DownloadInfo stored = dao().findById(1);
        assertEquals(3, stored.getSegmentCount());
        // Segments are indexed from 0: index 1 is seg2, finished, and index 2 is seg3, still
        // pending.
        assertEquals(DownloadStatus.STATUS_SUCCESS, stored.getSegments().get(1).getStatus());
        assertEquals(DownloadStatus.STATUS_PENDING, stored.getSegments().get(2).getStatus());

        server.serve("/hls/low/seg3.ts", "video/mp2t", "CC".getBytes());
        // Resume needs only the stored download id as a long extra; the URL and folder come from
        // the stored row.
        start(command("resume").putExtra("com.test.test.service.download.id", 1L));
        TestSupport.waitFor(() -> dao().findById(1).getStatus() == DownloadStatus.STATUS_SUCCESS);
        // The merged file holds the segments in playlist order, "AA" + "BB" + "CC", and is named
        // from download id 1 and the first segment's name plus ".mp4".
        assertEquals("AABBCC", new String(Files.readAllBytes(new File(folder, "1_seg1.ts.mp4").toPath())));
        // A single hit shows resuming skipped seg1, which had already finished.
        assertEquals(Integer.valueOf(1), server.hits.get("/hls/low/seg1.ts"));
        String[] left = folder.list((dir, name) -> name.endsWith(".download"));
        // No part files ending in ".download" remain once the merge is done.
        assertEquals(0, left.length);
        // Progress counts finished segments, 3 of 3 here.
        assertEquals(3, dao().findById(1).getProgress());
    }

    @Test
    public void aFailedPlaylistStartIsReleasedSoTheServiceStopsAfterAGoodOne() {
        // seg3 is served so the second download can finish.
        server.serve("/hls/low/seg3.ts", "video/mp2t", "CC".getBytes());
        // "/gone.m3u8" is not served, so the first command, start id 1, leaves download 1 paused.
        ServiceController<VideoDownloadService> service = Robolectric.buildService(VideoDownloadService.class,
                command("new").putExtra("com.test.test.service.url", server.url("/gone.m3u8")).putExtra("com.test.test.service.path", folder.getPath()))
                .create().startCommand(0, 1);
        TestSupport.waitFor(() -> dao().findById(1) != null && dao().findById(1).getStatus() == DownloadStatus.STATUS_PAUSED);
        // The same service object receives a second command with start id 2, so stopping requires
        // both starts to be released.
        service.withIntent(command("new").putExtra("com.test.test.service.url", server.url("/hls/master.m3u8"))
                .putExtra("com.test.test.service.path", folder.getPath())).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> dao().findById(2) != null && dao().findById(2).getStatus() == DownloadStatus.STATUS_SUCCESS);
        // After download 2 succeeds, every notification must be gone and the service must have
        // stopped itself, which the failed first start must not prevent.
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPlaylistNamingItsVariantByARelativePathIsFollowed() throws Exception {
        server.serve("/hls/low/seg3.ts", "video/mp2t", "CC".getBytes());
        // This playlist names its variant without an EXT-X-STREAM-INF line; low/index.m3u8 still
        // resolves to /hls/low/index.m3u8 and the same three segments.
        server.serve("/hls/plain.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\nlow/index.m3u8\n".getBytes());
        start(command("new").putExtra("com.test.test.service.url", server.url("/hls/plain.m3u8")).putExtra("com.test.test.service.path", folder.getPath()));
        TestSupport.waitFor(() -> dao().findById(1) != null && dao().findById(1).getStatus() == DownloadStatus.STATUS_SUCCESS);
        assertEquals("AABBCC", new String(Files.readAllBytes(new File(folder, "1_seg1.ts.mp4").toPath())));
    }

    private ShadowDownloadManager.ShadowRequest systemRequest(long id) {
        ShadowDownloadManager manager = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Gives the shadow request for a system download id, or null once the manager no longer
        // has it, for example after remove.
        return manager.getRequest(id) == null ? null : Shadow.extract(manager.getRequest(id));
    }

    private View row(ListView list, int position) {
        // A null convertView builds a new row view from the adapter's current data on every call.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void downloadsScreenListsPlaysRemovesRestartsResumesAndDeletes() throws Exception {
        DownloadManager system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued but never recorded in the app's download table, so the screen must not list it.
        system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/other.mp4")));
        long done = system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/done.mp4")).setTitle("done.mp4")
                .setDestinationUri(Uri.fromFile(new File(folder, "done.mp4"))));
        // The status is set on the shadow request itself, with no download taking place.
        systemRequest(done).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long running = system.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/running.mp4")).setTitle("running.mp4")
                .setDestinationUri(Uri.fromFile(new File(folder, "running.mp4"))));
        systemRequest(running).setStatus(DownloadManager.STATUS_RUNNING);
        // Only system ids recorded in this table appear on the screen.
        DatabaseHelper.getInstance(context).getDownloadDao().insert(new DownloadId(done));
        DatabaseHelper.getInstance(context).getDownloadDao().insert(new DownloadId(running));
        DownloadInfo paused = new DownloadInfo(0, server.url("/hls/master.m3u8"), folder.getPath(), "paused");
        paused.setStatus(DownloadStatus.STATUS_PAUSED);
        dao().insert(paused);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView downloads = activity.findViewById(R.id.listview1);
        ListView completed = activity.findViewById(R.id.listview2);
        // Three rows: done, running and the paused segment download, but not other.mp4.
        TestSupport.waitFor(() -> downloads.getAdapter() != null && downloads.getAdapter().getCount() == 3);
        // The placeholder view is hidden once the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.no_selected_video).getVisibility());
        assertEquals(0, completed.getAdapter().getCount());

        // A finished segment download shows up on "M3U8Update".
        DownloadInfo finished = new DownloadInfo(0, server.url("/hls/master.m3u8"), folder.getPath(), "finished");
        finished.setStatus(DownloadStatus.STATUS_SUCCESS);
        finished.setFileName("finished.mp4");
        // One successful segment with part file part.download; both it and finished.mp4 are
        // created on disk so the delete at the end can be checked.
        finished.getSegments().add(new DownloadFile(0, server.url("/hls/low/seg1.ts"), "part.download", DownloadStatus.STATUS_SUCCESS));
        dao().insert(finished);
        Files.write(new File(folder, "finished.mp4").toPath(), "x".getBytes());
        Files.write(new File(folder, "part.download").toPath(), "x".getBytes());
        // The "M3U8Update" broadcast makes the screen reload its lists.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("M3U8Update"));
        TestSupport.waitFor(() -> completed.getAdapter().getCount() == 1);

        // A tap on the finished system download plays it.
        downloads.performItemClick(row(downloads, 0), 0, done);
        // Row 0 is done, and the player receives its destination file path rather than a URI.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(folder, "done.mp4").getPath(), play.getStringExtra("com.test.test.videourl"));

        // Remove the running system download.
        row(downloads, 1).findViewById(R.id.current_download_context_image).performClick();
        // The running download sat at row 1; removing it shows a toast and drops its system
        // request.
        assertEquals(activity.getString(R.string.remove_video), ShadowToast.getTextOfLatestToast());
        assertNull(systemRequest(running));
        // The app's table now keeps only done.
        assertEquals(java.util.List.of(done), DatabaseHelper.getInstance(context).getDownloadDao().queryDownloadIds(true));

        // Restart the finished system download: a new request for the same address replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> downloads.getAdapter().getCount() == 2);
        // Row 0 is done again.
        row(downloads, 0).findViewById(R.id.resume_download).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.video_resumed).equals(ShadowToast.getTextOfLatestToast()));
        // The old system request is gone, and the id now first in the app's table belongs to a new
        // request for the same URL.
        assertNull(systemRequest(done));
        long restarted = DatabaseHelper.getInstance(context).getDownloadDao().queryDownloadIds(true).get(0);
        assertEquals("http://127.0.0.1:1/done.mp4", systemRequest(restarted).getUri().toString());

        // Resume the paused segment download through the service.
        TestSupport.waitFor(() -> downloads.getAdapter().getCount() == 2 && "paused".equals(((TextView) row(downloads, 1).findViewById(R.id.titleTextView)).getText().toString()));
        // Once row 1 shows "paused", its resume button starts VideoDownloadService with action
        // "resume" and the stored id.
        row(downloads, 1).findViewById(R.id.resume_download).performClick();
        Intent resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("resume", resume.getStringExtra("com.test.test.service.action"));
        assertEquals(paused.getId(), resume.getLongExtra("com.test.test.service.download.id", 0));

        // A download the system no longer has is not restarted, and the screen says so.
        system.remove(restarted);
        // The restarted download was removed from the system just before, so resume only shows
        // try_again.
        row(downloads, 0).findViewById(R.id.resume_download).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));

        // Delete the finished segment download and its files.
        row(completed, 0).findViewById(R.id.current_download_context_image).performClick();
        // Deleting from the completed list marks the row STATUS_REMOVED rather than dropping it,
        // and removes the merged file and part file.
        TestSupport.waitFor(() -> completed.getAdapter().getCount() == 0);
        assertEquals(DownloadStatus.STATUS_REMOVED, dao().findById(finished.getId()).getStatus());
        assertFalse(new File(folder, "finished.mp4").exists());
        assertFalse(new File(folder, "part.download").exists());
    }

    @Test
    public void videoHistoryWaitsForPermissionPlaysAndDeletesASelection() throws Exception {
        // Registered in this test only; one.mp4 gets id 100 and two.mp4 id 101.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mediaStore.add("one.mp4", "other.app", new byte[10]);
        mediaStore.add("two.mp4", "other.app", new byte[10]);
        VideoHistoryActivity activity = Robolectric.buildActivity(VideoHistoryActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // The condition holds at once; until WRITE_EXTERNAL_STORAGE is granted the grid stays
        // empty.
        TestSupport.waitFor(() -> true);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted in the application shadow first, then the result is delivered
        // with request code 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);

        // Rows come newest first, so position 1 is one.mp4; the title extra comes from the TITLE
        // column, which holds the display name.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("one.mp4", play.getStringExtra("com.test.test.videotitle"));

        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        // The grid's multi-choice callback and current action mode live in private AbsListView
        // fields; they are read here so the delete item can be dispatched as if picked from the
        // action bar.
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callback.setAccessible(true);
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        ((AbsListView.MultiChoiceModeListener) callback.get(grid)).onActionItemClicked((ActionMode) mode.get(grid), new RoboMenuItem(R.id.item_delete));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 0);
        assertTrue(mediaStore.rows.isEmpty());
        // The progress message counts the deleted rows out of those selected, "Deleted 2/2", and
        // the dialog is closed at the end.
        assertEquals("Deleted 2/2", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void videoActivityPlaysItsFileAndFinishesAtTheEnd() {
        Intent intent = new Intent(context, VideoActivity.class).putExtra("com.test.test.videourl", "/sdcard/Movies/clip.mp4")
                .putExtra("com.test.test.videotitle", "Clip");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.fullscreen_videoview);
        assertEquals("Clip", activity.getTitle().toString());
        assertEquals("file:///sdcard/Movies/clip.mp4", shadowOf(video).getVideoURIString());
        // The completion listener, called with a null player, finishes the activity.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());

        // The same intent is reused, so the title stays "Clip"; with the "com.test.test.http"
        // extra present the URL is used as given.
        intent.putExtra("com.test.test.http", "1").putExtra("com.test.test.videourl", "http://127.0.0.1:1/live.mp4");
        ActivityController<VideoActivity> stream = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView live = stream.get().findViewById(R.id.fullscreen_videoview);
        assertEquals("http://127.0.0.1:1/live.mp4", shadowOf(live).getVideoURIString());

        // Paused while playing: the released player is opened again and goes on where it was.
        live.seekTo(90000);
        // Pausing and resuming through the controller stands for the activity leaving and
        // returning to the foreground.
        stream.pause().resume();
        assertEquals(ShadowVideoView.RESUME, shadowOf(live).getPrevVideoState());
        assertEquals(90000, live.getCurrentPosition());
        assertTrue(live.isPlaying());
    }
}
