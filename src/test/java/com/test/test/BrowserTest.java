/*
 * Tests the browser screen of MainActivity under Robolectric against a local TestSupport server
 * started fresh for each test. It covers address-bar handling, the home page and recreation, the
 * menu and back key, and detection of media requests and pages into DownloadRegistry. It also
 * covers VideoApi fetches, the float button's help dialog and detected-video sheet, and fullscreen
 * video. Asynchronous app work is awaited with TestSupport.waitFor. The float button's tint is
 * compared against two fixed values: one expected while videos are detected, the other while none
 * are.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snowwhiteapps.downloader.R;
import com.test.test.download.DownloadUtils;
import com.test.test.download.VideoApi;
import com.test.test.download.VideoListParser;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.LocalizedLabels;
import com.test.test.helper.vo.v.Response;
import com.test.test.videolist.DetectedVideoAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Serves fixed bodies at given paths, and its hits map counts requests per path.
     */
    private TestSupport.Server server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The controller is kept so that a test can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        activity = controller.get();
        return activity;
    }

    private WebView webView() {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    private EditText searchBox() {
        return activity.findViewById(R.id.searchbox);
    }

    private void enter(String text) {
        searchBox().setText(text);
        searchBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private int floatColor() {
        // The default colour of the button's tint list, the value the tests compare.
        return ((FloatingActionButton) activity.findViewById(R.id.buttonFloat)).getBackgroundTintList().getDefaultColor();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addressBarLoadsSearchesAndRestoresTheAddress() {
        launch();
        enter("example.com/page");
        assertEquals("http://example.com/page", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("http://example.com/page", searchBox().getText().toString());

        enter("cats & dogs #1");
        // Text that is not an address becomes a video search. The query is percent-encoded: spaces
        // as %20, & as %26 and # as %23.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("http://google.com/search?tbm=vid&q=cats%20%26%20dogs%20%231 "));

        searchBox().requestFocus();
        activity.findViewById(R.id.deleteURL).performClick();
        assertEquals("", searchBox().getText().toString());
        searchBox().clearFocus();
        // Clearing the box empties it only while it has focus; losing focus puts the web view's
        // current URL back.
        assertEquals(webView().getUrl(), searchBox().getText().toString());

        activity.findViewById(R.id.refreshUrl).performClick();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        String loaded = shadowOf(webView()).getLastLoadedUrl();
        enter("https://m.youtube.com/watch?v=1");
        // This address must not be loaded: the last load stays the same and a dialog shows the
        // youtubemessage string.
        assertEquals(loaded, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.youtubemessage),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void homePageOpensOnAFreshStartAndARecreatedActivityReopensItsPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.test.test.preferences", Context.MODE_PRIVATE)
                .edit().putString("homepage", "home.example.org").commit();
        launch();
        assertEquals("http://home.example.org", shadowOf(webView()).getLastLoadedUrl());
        enter("other.example.org");

        // After recreation the page entered last is loaded again, not the home page.
        controller.recreate();
        activity = controller.get();
        assertEquals("http://other.example.org", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void optionsMenuAndBackKey() {
        launch();
        enter("example.com");
        // With back allowed, the menu item must call goBack once.
        shadowOf(webView()).setCanGoBack(true);
        shadowOf(activity).clickMenuItem(R.id.webview_back);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        shadowOf(activity).clickMenuItem(R.id.webview_stop);
        shadowOf(activity).clickMenuItem(R.id.webview_forward);
        // Forward was never allowed on the shadow, so no goForward call is expected.
        assertEquals(0, shadowOf(webView()).getGoForwardInvocations());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "share.app";
        sharer.activityInfo.name = "Share";
        // Registers a share target so the chooser has an app to list. The share item must wrap a
        // SEND intent whose text is the current URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, sharer);
        shadowOf(activity).clickMenuItem(R.id.webview_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(webView().getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // No browser to hand the privacy policy to, so the page opens in the app.
        shadowOf(activity).clickMenuItem(R.id.privacyPolicy);
        assertEquals("https://downloader-app.example/privacy.html", shadowOf(webView()).getLastLoadedUrl());

        activity.onBackPressed();
        // The back key goes back while the web view can, bringing the count to 2 after the menu's
        // call; otherwise it asks for confirmation before finishing.
        assertEquals(2, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void mediaRequestsDownloadsAndHiddenKeyPagesBecomeDetectedVideos() {
        launch();
        // Serves 3000 zero bytes. The detected item's file name is expected to be that length, and
        // its description the content type.
        String clip = server.serve("/media/clip.mp4", "video/mp4", new byte[3000]);
        WebView view = webView();

        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, clip);
        TestSupport.waitFor(() -> DownloadRegistry.getInstance().getCount() == 1);
        DownloadItem item = DownloadRegistry.getInstance().getItems().iterator().next();
        assertEquals("3000", item.getFileName());
        assertEquals("video/mp4", item.getDescription());
        TestSupport.waitFor(() -> floatColor() == 0xFFFF5722);
        assertEquals(1, new DetectedVideoAdapter(activity, R.layout.detected_video_layout, DownloadRegistry.getInstance().getItems()).getCount());

        // Repeating the same request must not add the clip again or fetch it a second time. The
        // HTML page adds nothing, and only the offered webm download makes the count 2.
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, clip);
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, server.url("/page.html"));
        shadowOf(view).getDownloadListener().onDownloadStart(server.url("/offered.webm"), "agent", "", "video/webm", 10);
        TestSupport.waitFor(() -> DownloadRegistry.getInstance().getCount() == 2);
        assertEquals(Integer.valueOf(1), server.hits.get("/media/clip.mp4"));

        // Entering a new address is expected to empty the registry and reset the button colour.
        enter("example.com");
        assertEquals(0, DownloadRegistry.getInstance().getCount());
        assertEquals(0xFFD3D3D3, floatColor());

        // A page of the hidden-key site: its id comes from the page the server answers.
        LocalizedLabels labels = LocalizedLabels.getInstance();
        String page = "http://www." + DownloadUtils.getMimeKey() + ".test/" + DownloadUtils.getTitleKey() + "/v42";
        server.serve("/" + DownloadUtils.getTitleKey() + "/v42", "text/html", "<html/>".getBytes());
        // Lets the made-up host's request reach the local server, which answers for the path.
        server.actAsProxy();
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        TestSupport.waitFor(() -> DownloadRegistry.getInstance().getCount() == 1);
        DownloadItem found = DownloadRegistry.getInstance().getItems().iterator().next();
        // The found item is expected to be flagged deleted. Its save path comes from
        // VideoListParser.buildSegmentPath for the page's last path part, and its source is that
        // id with ".mp4".
        assertTrue(found.isDeleted());
        assertEquals(VideoListParser.buildSegmentPath("v42"), found.getSavePath());
        assertTrue(found.getSavePath().startsWith(labels.getLabel141()));
        assertEquals("v42.mp4", found.getSourceUrl());
    }

    @Test
    public void videoApiAsksTheServer() {
        // A config body with two progressive files and an hls entry. fetchRaw must return it
        // unchanged, and fetchResponse must parse it into nested objects.
        String config = "{\"request\":{\"files\":{\"progressive\":[{\"height\":\"720\",\"mime\":\"video/mp4\",\"url\":\"http://a/720.mp4\"},"
                + "{\"height\":\"360\",\"mime\":\"video/mp4\",\"url\":\"http://a/360.mp4\"}],\"hls\":{\"url\":\"http://a/x.m3u8\"}}}}";
        String configUrl = server.serve("/config", "application/json", config.getBytes());
        String hls = server.serve("/live/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U".getBytes());

        assertEquals(config, VideoApi.fetchRaw(configUrl));
        Response response = VideoApi.fetchResponse(configUrl);
        assertEquals(2, response.getRequest().getFiles().getProgressive().size());
        assertEquals("360", response.getRequest().getFiles().getProgressive().get(1).getHeight());
        assertNotNull(response.getRequest().getFiles().getHls());

        // fetchItem with true returns an item marked favourite, and with false it returns null.
        assertTrue(VideoApi.fetchItem(configUrl, true).isFavorite());
        assertNull(VideoApi.fetchItem(configUrl, false));
        DownloadItem stream = VideoApi.fetchItemFromUri(hls);
        // The playlist body "#EXTM3U" is 7 bytes, and the file name is expected to be that length,
        // as with the 3000-byte clip; the save path is the address itself.
        assertEquals("7", stream.getFileName());
        assertEquals(hls, stream.getSavePath());
        // Unserved paths make every fetch return null.
        assertNull(VideoApi.fetchRaw(server.url("/missing")));
        assertNull(VideoApi.fetchItem(server.url("/missing.mp4"), true));
        assertNull(VideoApi.fetchVideoId(server.url("/missing")));
    }

    private ListView sheetList() {
        // Found by the sheet library's list id, so it is null while the sheet is not shown.
        return activity.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
    }

    private View sheetRow(int position) {
        ListView list = sheetList();
        int index = position + list.getHeaderViewsCount();
        return list.getAdapter().getView(index, null, list);
    }

    private void detect(String title) {
        DownloadItem item = new DownloadItem();
        item.setTitle(title);
        // Registers the item first and then notifies the activity, the order real detection is
        // expected to use.
        DownloadRegistry.getInstance().addItem(null, item);
        activity.onVideoDetected(item);
    }

    @Test
    public void floatButtonShowsHelpUntilDismissedForGoodThenTheSheet() {
        launch();
        View floatButton = activity.findViewById(R.id.buttonFloat);
        // The first tap shows the help dialog. Its positive button dismisses it for good, so the
        // next tap with nothing detected only shows a toast.
        floatButton.performClick();
        AlertDialog help = latestDialog();
        assertEquals(activity.getString(R.string.floatbutton_help), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition, used only to let posted work run.
        TestSupport.waitFor(() -> true);
        floatButton.performClick();
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.getApplication().getSharedPreferences("com.test.test.preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("videoprivacy", true).commit();
        detect("http://a.test/one.mp4");
        detect("http://a.test/two.mp4");
        TestSupport.waitFor(() -> floatColor() == 0xFFFF5722);
        floatButton.performClick();
        // Opening the sheet resets the button colour.
        assertEquals(0xFFD3D3D3, floatColor());
        // Header and footer rows are left out, so only the two detected videos count.
        assertEquals(2, sheetList().getAdapter().getCount() - sheetList().getHeaderViewsCount() - sheetList().getFooterViewsCount());
        assertEquals(String.format(activity.getString(R.string.video_privacy_setting_status), "ON"),
                ((TextView) activity.findViewById(R.id.downlaodDirectory)).getText().toString());

        // Rename: an empty title changes nothing, a new one is kept.
        View row = sheetRow(0);
        // The edit button carries the item's sort order as a tag, which is used to find the same
        // item in the registry.
        DownloadItem first = DownloadRegistry.getInstance().findBySortOrder((Integer) row.findViewById(R.id.edit).getTag(R.id.download));
        String title = first.getDisplayName();
        row.findViewById(R.id.edit).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edit_title)).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(title, first.getDisplayName());
        row.findViewById(R.id.edit).performClick();
        rename = latestDialog();
        // The dialog is expected to be prefilled with the current name.
        assertEquals(title, ((EditText) rename.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) rename.findViewById(R.id.edit_title)).setText("Holiday");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Holiday".equals(first.getDisplayName()));
        assertEquals("Holiday", ((TextView) sheetRow(0).findViewById(R.id.download_name)).getText().toString());

        // Remove both: the sheet closes with the last one.
        sheetRow(0).findViewById(R.id.current_download_context_image).performClick();
        // Removal takes effect in the registry at once, and the sheet stays open while any item is
        // left.
        assertEquals(1, DownloadRegistry.getInstance().getCount());
        assertNotNull(sheetList());
        sheetRow(0).findViewById(R.id.current_download_context_image).performClick();
        assertEquals(0, DownloadRegistry.getInstance().getCount());
        TestSupport.waitFor(() -> sheetList() == null);

        // Close empties the list.
        detect("http://a.test/three.mp4");
        floatButton.performClick();
        // The footer's close button is expected to close the sheet and empty the registry.
        activity.findViewById(R.id.footer_close_button).performClick();
        TestSupport.waitFor(() -> sheetList() == null);
        assertEquals(0, DownloadRegistry.getInstance().getCount());
    }

    @Test
    public void fullscreenVideoShowsInItsContainerAndHidesAgain() {
        launch();
        WebView view = webView();
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        // Shows a view as fullscreen video: it goes into the container and the web view is hidden.
        shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
        FrameLayout container = activity.findViewById(R.id.webVideoViewContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, view.getVisibility());

        // Back is expected to leave fullscreen: the container is emptied and hidden, the web view
        // is shown, and the hide callback runs without the activity finishing.
        activity.onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(hidden.get());
        assertFalse(activity.isFinishing());
    }
}
