/*
 * Drives the download engine end to end under Robolectric with a local test server. The main
 * activity detects an address through its web view's client. The sheet's download button makes the
 * activity store a request and start the service with a retry command carrying the request id.
 * Each test then runs that command in a built service and polls the download database until the
 * request reaches a status or disappears. setUp resets the singletons before each test so
 * database, registry and manager state from an earlier test is never reused, and tearDown stops
 * the server.
 */
package com.test.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.snowwhiteapps.downloader.R;
import com.test.test.cache.CacheFileUtils;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.LocalizedLabels;
import com.test.test.download.thread.DownloadManager2;
import com.test.test.download.thread.ProgressListener;
import com.test.test.media.download.model.DownloadRequest;
import com.test.test.v1.downloader.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * Local HTTP server: serve registers a body under a path and returns its URL, hits counts
     * requests per path, and paths added to wholeBodies are the ones the range test relies on.
     */
    private TestSupport.Server server;
    private MainActivity activity;
    /**
     * Provider that receives public downloads; its rows map holds the inserted values by id and
     * fileOf gives the file behind a row.
     */
    private MediaStoreProvider mediaStore;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must run before any getInstance call below, or the database, registry and manager built
        // by an earlier test would be returned.
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
        context = RuntimeEnvironment.getApplication();
        // Registering under the "media" authority makes MediaStore URIs resolve to this provider
        // during the test.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Code that checks the storage state before writing to external folders sees it as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The preference is committed before the activity is built, so it is already stored when the
     * activity starts; true keeps downloads in the app folder and false sends them to the media
     * store, as the first two tests show.
     */
    private void launch(boolean videoPrivacy) {
        context.getSharedPreferences("com.test.test.preferences", Context.MODE_PRIVATE).edit().putBoolean("videoprivacy", videoPrivacy).commit();
        // Built from the package's launch intent, so the activity gets the same intent a launcher
        // start would give.
        activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
    }

    private DownloadDatabase database() {
        return DownloadDatabase.getInstance(context);
    }

    /** Detects the address as the web view would, downloads it from the sheet and returns the service's command. */
    private Intent downloadDetected(String url) {
        // The web view is the first child of the placeholder frame; calling shouldInterceptRequest
        // on its client feeds the address to detection as a page load would.
        WebView view = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        // Detection finishes asynchronously; the registry holding exactly one item means the
        // address was recognised.
        TestSupport.waitFor(() -> DownloadRegistry.getInstance().getCount() == 1);
        return downloadFromSheet();
    }

    /**
     * Opens the sheet, presses download on its first item and returns the service command; the
     * assertion fixes that the activity always asks the service to retry a stored request rather
     * than to download a raw URL.
     */
    private Intent downloadFromSheet() {
        activity.findViewById(R.id.buttonFloat).performClick();
        ListView list = activity.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        // getView builds the row for the first item after any header views, so the click reaches
        // the same handler a tap on that row would.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.download).performClick();
        Intent[] command = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it found;
        // getNextStartedService consumes it, so each command is read once.
        TestSupport.waitFor(() -> (command[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(DownloadService.ACTION_RETRY, command[0].getStringExtra(DownloadService.ACTION_KEY));
        return command[0];
    }

    private ServiceController<DownloadService> run(Intent command) {
        // Delivers the command as start id 1; the work finishes after startCommand returns, so
        // callers poll the database for the outcome.
        return Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
    }

    /**
     * Seeding Random with the size makes the body depend only on the size, e.g. bytes(50000) gives
     * the same bytes on every call.
     */
    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        new Random(size).nextBytes(body);
        return body;
    }

    @Test
    public void privateDownloadStaysInTheAppFolderAndResumesAPartialFile() throws Exception {
        launch(true);
        byte[] body = bytes(50000);
        Intent command = downloadDetected(server.serve("/v/clip.mp4", "video/mp4", body));
        // After the toast the registry count is 0, so starting a download also takes the item out
        // of the registry.
        TestSupport.waitFor(() -> "Downloading.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DownloadRegistry.getInstance().getCount());

        // The command carries the stored request's id under this key; the database gives the
        // target path for that id.
        long id = command.getLongExtra("swa.vds.service.param.id", 0);
        String path = database().getRequest(id).getFilePath();
        // With privacy on the target lies inside the app's own downloads folder.
        assertTrue(path.startsWith(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
        // Writes the first 20000 of 50000 bytes before the service runs, so the service starts
        // from a partial file; the equality check after it fails if any bytes were doubled or
        // lost.
        Files.write(new File(path).toPath(), java.util.Arrays.copyOf(body, 20000));

        run(command);
        TestSupport.waitFor(() -> database().getRequest(id).getStatus() == 903);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // No provider rows: a private download is never handed to the media store.
        assertTrue(mediaStore.rows.isEmpty());
        assertEquals(1, database().queryCompleted("x").getCount());
    }

    @Test
    public void publicDownloadGoesToTheMediaStore() throws Exception {
        launch(false);
        byte[] body = bytes(30000);
        Intent command = downloadDetected(server.serve("/v/film.webm", "video/webm", body));
        long id = command.getLongExtra("swa.vds.service.param.id", 0);
        String path = database().getRequest(id).getFilePath();

        run(command);
        // For a public download the stored request is removed once the file is handed over, so the
        // test waits for it to be gone instead of for a status.
        TestSupport.waitFor(() -> database().getRequest(id) == null);
        assertFalse(new File(path).exists());
        long mediaId = mediaStore.rows.keySet().iterator().next();
        assertEquals(new File(path).getName(), mediaStore.rows.get(mediaId).getAsString("_display_name"));
        // is_pending 0 shows the provider entry was published after writing, not left pending.
        assertEquals(Integer.valueOf(0), mediaStore.rows.get(mediaId).getAsInteger("is_pending"));
        assertArrayEquals(body, Files.readAllBytes(mediaStore.fileOf(mediaId).toPath()));
    }

    @Test
    public void hlsDownloadMergesItsChunksInOrderAndAResumeSkipsTheDoneOnes() throws Exception {
        launch(true);
        // A master playlist with one variant; low/index.m3u8 is resolved against the master's URL
        // and the segments against the variant's.
        server.serve("/hls/master.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n".getBytes());
        // The variant URL is kept for the resume case, where it is stored as the request's
        // playlist info.
        String variant = server.serve("/hls/low/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n#EXTINF:4,\nseg3.ts\n#EXT-X-ENDLIST\n".getBytes());
        server.serve("/hls/low/seg1.ts", "video/mp2t", "first-".getBytes());
        server.serve("/hls/low/seg2.ts", "video/mp2t", "second-".getBytes());
        server.serve("/hls/low/seg3.ts", "video/mp2t", "third".getBytes());
        // A copy-on-write list, since the listener is called off the test thread while the test
        // thread reads the list.
        List<int[]> progress = new CopyOnWriteArrayList<>();
        // Each callback is kept as status, percent, downloaded and total.
        ProgressListener listener = (taskId, status, percent, downloaded, total, error, path) ->
                progress.add(new int[]{status, percent, (int) downloaded, (int) total});
        DownloadManager2.getInstance().addListener(listener);

        Intent command = downloadDetected(server.url("/hls/master.m3u8"));
        long id = command.getLongExtra("swa.vds.service.param.id", 0);
        String path = database().getRequest(id).getFilePath();
        run(command);
        TestSupport.waitFor(() -> database().getRequest(id).getStatus() == 903);
        // The three chunks are joined in playlist order, giving "first-second-third".
        assertEquals("first-second-third", new String(Files.readAllBytes(new File(path).toPath())));
        // The temporary chunk folder for this request is deleted after the merge.
        assertFalse(CacheFileUtils.tempFileFor(path, id).exists());
        // Progress here counts chunks, not bytes: 1 of 3 gives 33 and 2 of 3 gives 66, so 200 / 3
        // is cut down rather than rounded up to 67.
        assertTrue(progress.stream().anyMatch(p -> p[0] == 901 && p[1] == 33 && p[2] == 1 && p[3] == 3));
        assertTrue(progress.stream().anyMatch(p -> p[0] == 901 && p[1] == 66 && p[2] == 2 && p[3] == 3));

        // A stored download with two of its three chunks written fetches only the third.
        String dir = new File(path).getParent();
        // The new request starts at the same folder; the next two calls store the variant with 3
        // parts and mark 2 of them as done.
        long resumed = database().insertRequest(new DownloadRequest(server.url("/hls/master.m3u8"), dir, "resumed.mp4", "resumed"), true);
        database().insertMuInfo(resumed, variant, 3);
        database().updatePartsDownloaded(resumed, 2);
        // Chunk files go under the request's temp folder as "vd_<id>_<1-based index>_<segment
        // name>.nomedia"; their contents differ from the server's so the merged file shows which
        // chunks came from disk.
        File temp = CacheFileUtils.tempFileFor(new File(dir, "resumed.mp4").getAbsolutePath(), resumed);
        temp.mkdirs();
        Files.write(new File(temp, "vd_" + resumed + "_1_seg1.ts.nomedia").toPath(), "one-".getBytes());
        Files.write(new File(temp, "vd_" + resumed + "_2_seg2.ts.nomedia").toPath(), "two-".getBytes());
        // Started with the same retry command the sheet would send for this id.
        run(retry(resumed));
        TestSupport.waitFor(() -> database().getRequest(resumed).getStatus() == 903);
        // "one-two-third": the first two chunks come from disk and only the third is fetched.
        assertEquals("one-two-third", new String(Files.readAllBytes(new File(dir, "resumed.mp4").toPath())));
        // seg1 was fetched once, by the first download only, while seg3 was fetched twice, once
        // per download.
        assertEquals(Integer.valueOf(1), server.hits.get("/hls/low/seg1.ts"));
        assertEquals(Integer.valueOf(2), server.hits.get("/hls/low/seg3.ts"));
        DownloadManager2.getInstance().removeListener(listener);
    }

    /**
     * Registers the item and hands it to the activity directly, skipping the web view, so items
     * with any fields can be tested.
     */
    private void detect(DownloadItem item) {
        DownloadRegistry.getInstance().addItem(null, item);
        activity.onVideoDetected(item);
    }

    @Test
    public void favouriteAndDeletedItemsEnqueueTheStreamTheyResolveTo() {
        launch(true);
        String low = server.url("/s/360.mp4");
        // The config lists 720 and 360 progressive streams; the stored request gets the 360 one.
        String config = "{\"request\":{\"files\":{\"progressive\":[{\"height\":\"720\",\"mime\":\"video/mp4\",\"url\":\"" + server.url("/s/720.mp4")
                + "\"},{\"height\":\"360\",\"mime\":\"video/mp4\",\"url\":\"" + low + "\"}]}}}";
        DownloadItem favourite = new DownloadItem();
        favourite.setTitle(server.serve("/s/config", "application/json", config.getBytes()));
        favourite.setFavorite(true);
        detect(favourite);
        long first = downloadFromSheet().getLongExtra("swa.vds.service.param.id", 0);
        assertEquals(low, database().getRequest(first).getUrl());

        // The keys of this JSON come from LocalizedLabels at run time, so the test builds it with
        // whatever labels that gives.
        LocalizedLabels labels = LocalizedLabels.getInstance();
        // The %s placeholder is filled with q720, q360 and q240 to make one stream list per
        // quality.
        String stream = "[{\"" + labels.getTypeLabel() + "\":\"video/mp4\",\"" + labels.getUrlLabel() + "\":\"" + server.url("/s/%s.mp4") + "\"}]";
        String qualities = "{\"" + labels.getQualitiesLabel() + "\":{\"720\":" + String.format(stream, "q720")
                + ",\"360\":" + String.format(stream, "q360") + ",\"240\":" + String.format(stream, "q240") + "}}";
        DownloadItem deleted = new DownloadItem(null, server.serve("/s/qualities", "application/json", qualities.getBytes()));
        deleted.setTitle(deleted.getSavePath());
        deleted.setDeleted(true);
        deleted.setSourceUrl("v42.mp4");
        // The item is marked deleted and its source URL is "v42.mp4".
        detect(deleted);
        long second = downloadFromSheet().getLongExtra("swa.vds.service.param.id", 0);
        // Of the 720, 360 and 240 qualities, the q360 stream is stored, matching the favourite
        // case.
        assertEquals(server.url("/s/q360.mp4"), database().getRequest(second).getUrl());
        // The file name is the source URL with ".mp4" appended, so "v42.mp4" becomes
        // "v42.mp4.mp4".
        assertTrue(database().getRequest(second).getFilePath().endsWith("v42.mp4.mp4"));
    }

    /**
     * Builds the command the sheet sends, so requests inserted straight into the database can be
     * started.
     */
    private Intent retry(long id) {
        return new Intent(context, DownloadService.class).putExtra("swa.vds.service.param.id", id)
                .putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_RETRY);
    }

    @Test
    public void aServerIgnoringTheRangeSendsTheFileAgainAndAShortBodyPauses() throws Exception {
        byte[] body = bytes(40000);
        String url = server.serve("/v/whole.mp4", "video/mp4", body);
        // This path is answered with the whole body even when the service asks for a range.
        server.wholeBodies.add("/v/whole.mp4");
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        long id = database().insertRequest(new DownloadRequest(url, dir.getPath(), "whole.mp4", "whole"), true);
        // 15000 of 40000 bytes exist before the retry; appending the full response would give
        // 55000 bytes, while the checks below expect the file to hold exactly the 40000-byte body.
        Files.write(new File(dir, "whole.mp4").toPath(), java.util.Arrays.copyOf(body, 15000));
        run(retry(id));
        TestSupport.waitFor(() -> database().getRequest(id).getStatus() == 903);
        assertEquals(40000, database().getRequest(id).getTotalBytes());
        assertEquals(40000, database().getRequest(id).getDownloadedBytes());
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "whole.mp4").toPath()));

        // The server now ends the file before the length stored for it.
        long shortId = database().insertRequest(new DownloadRequest(server.serve("/v/short.mp4", "video/mp4", bytes(30000)), dir.getPath(), "short.mp4", "short"), true);
        // The stored total is 50000 with 0 downloaded while the server has 30000, so the body ends
        // 20000 bytes early and the request is expected to end at 902 rather than 903.
        database().updateFileSize(shortId, 0, 50000);
        run(retry(shortId));
        TestSupport.waitFor(() -> database().getRequest(shortId).getStatus() == 902);
    }

    @Test
    public void aDownloadCommandStoresTheRequestAndFetchesTheFile() throws Exception {
        byte[] body = bytes(20000);
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // ACTION_DOWNLOAD carries URL, folder, file name and title instead of an id, so the
        // service stores the request itself.
        run(new Intent(context, DownloadService.class).putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_DOWNLOAD)
                .putExtra("swa.vds.service.param.url", server.serve("/v/new.mp4", "video/mp4", body))
                .putExtra("swa.vds.service.param.path", dir.getPath()).putExtra("swa.vds.service.param.filename", "new.mp4")
                .putExtra("swa.vds.service.param.title", "New"));
        // The id is not known here, so the test waits for the completed query to return one row.
        TestSupport.waitFor(() -> database().queryCompleted("x").getCount() == 1);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "new.mp4").toPath()));
    }

    @Test
    public void aListenerLeavingDuringADispatchCostsTheOthersNothing() {
        List<Long> heard = new CopyOnWriteArrayList<>();
        // The array holder lets the lambda refer to itself when it removes itself.
        ProgressListener[] leaving = new ProgressListener[1];
        leaving[0] = (taskId, status, percent, downloaded, total, error, path) -> DownloadManager2.getInstance().removeListener(leaving[0]);
        DownloadManager2.getInstance().addListener(leaving[0]);
        DownloadManager2.getInstance().addListener((taskId, status, percent, downloaded, total, error, path) -> heard.add(taskId));
        // The first listener removes itself during this dispatch; the second must still be called,
        // and exactly once, so heard is [7].
        DownloadManager2.getInstance().dispatchProgress(7, 901, 1, 1, 100, -1, "x");
        assertEquals(List.of(7L), heard);
    }

    @Test
    public void serviceRecoversInterruptedDownloadsWhenRestartedAndStopsWhenIdle() {
        long running = database().insertRequest(new DownloadRequest("http://127.0.0.1:1/a.mp4", context.getCacheDir().getPath(), "a.mp4", "a"), true);
        database().updateStatus(running, 901, -1);
        // Started with no action extra; the service then moves the request from 901 to 902 and
        // stops itself.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(902, database().getRequest(running).getStatus());
    }

    @Test
    public void appStartResetsTheEngineOnce() throws Exception {
        long running = database().insertRequest(new DownloadRequest("http://127.0.0.1:1/b.mp4", context.getCacheDir().getPath(), "b.mp4", "b"), true);
        database().updateStatus(running, 900, -1);
        long gone = database().insertRequest(new DownloadRequest("http://127.0.0.1:1/c.mp4", context.getCacheDir().getPath(), "c.mp4", "c"), true);
        database().updateStatus(gone, 903, -1);
        launch(true);
        // Idling the main looper for a second runs work the launch posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After launch the request at 903 is deleted and the one at 900 is moved to 902.
        TestSupport.waitFor(() -> database().getRequest(gone) == null);
        assertEquals(902, database().getRequest(running).getStatus());
    }
}
