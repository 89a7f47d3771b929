/*
 * Exercises bookmarks on a Robolectric MainActivity. Pages are opened through the search box and
 * bookmarked through the options menu. They are then opened, edited and deleted from the drawer
 * through item clicks and synthetic context-menu items. Saves complete asynchronously, so each
 * step waits on a condition or on the snackbar text the app shows. The second test runs
 * DatabaseUpdateTask directly and reads the result back through the bookmark dao.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.snowwhiteapps.downloader.R;
import com.test.test.database.DatabaseHelper;
import com.test.test.download.model.DownloadRecord;
import com.test.test.task.DatabaseUpdateTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private MainActivity activity;
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the new activity sees whatever state the reset
        // leaves.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused main looper by a second, so work posted during start-up runs before
        // the drawer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer = activity.findViewById(R.id.drawerListView);
    }

    private void open(String address) {
        EditText box = activity.findViewById(R.id.searchbox);
        box.setText(address);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private int bookmarks() {
        // Header rows sit before the bookmarks in the adapter and are left out of the count.
        return drawer.getAdapter().getCount() - drawer.getHeaderViewsCount();
    }

    private View row(int position) {
        // A fresh row is built on every call, because no view is passed in for reuse; the position
        // is shifted past the headers.
        return drawer.getAdapter().getView(position + drawer.getHeaderViewsCount(), null, drawer);
    }

    /**
     * A depth-first search in which later matches overwrite earlier ones, so the last match in
     * tree order wins; it returns null when nothing matches. A matching view that is not a
     * TextView fails the cast.
     */
    private static String find(View view, int id) {
        if (view.getId() == id) {
            return ((TextView) view).getText().toString();
        }
        String found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = find(((ViewGroup) view).getChildAt(i), id);
                found = text == null ? found : text;
            }
        }
        return found;
    }

    private void waitForSnackbar(int message) {
        String text = activity.getString(message);
        // Polls until some snackbar in the window shows exactly this message.
        TestSupport.waitFor(() -> text.equals(find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text)));
        // The paused looper's clock stands still: a snackbar shown next would wait in material's
        // queue, which holds it only weakly, so this one's time is run out first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void contextItem(int id, int position) {
        // Supplies the menu info a long press on the drawer would, so the activity's handler finds
        // the row and its adapter position, headers included.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row(position), position + drawer.getHeaderViewsCount(), 0);
            }
        });
    }

    @Test
    public void addPageThenOpenEditAndDeleteItFromTheDrawer() {
        open("example.com/news");
        shadowOf(activity).clickMenuItem(R.id.webview_bookmark);
        waitForSnackbar(R.string.bookmark_added);
        // The bookmark is stored asynchronously, so the drawer count is polled.
        TestSupport.waitFor(() -> bookmarks() == 1);
        assertEquals("http://example.com/news", ((TextView) row(0).findViewById(R.id.link)).getText().toString());

        // Bookmarking the same page again must give the "exists" message instead of a second row.
        shadowOf(activity).clickMenuItem(R.id.webview_bookmark);
        waitForSnackbar(R.string.bookmark_exists);

        open("other.example.com");
        // Another page is open first, so the load that follows can only come from the bookmark
        // click.
        drawer.performItemClick(row(0), drawer.getHeaderViewsCount(), 0);
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals("http://example.com/news", shadowOf(webView).getLastLoadedUrl());

        contextItem(R.id.item_edit, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog is expected to be prefilled with the stored link.
        assertEquals("http://example.com/news", ((EditText) edit.findViewById(R.id.edit_bookmark_url)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_bookmark_title)).setText("News");
        ((EditText) edit.findViewById(R.id.edit_bookmark_url)).setText("http://example.com/today");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar(R.string.bookmark_updated);
        // The update is asynchronous, so the title is polled first and the link is checked after
        // it.
        TestSupport.waitFor(() -> "News".equals(((TextView) row(0).findViewById(R.id.title)).getText().toString()));
        assertEquals("http://example.com/today", ((TextView) row(0).findViewById(R.id.link)).getText().toString());

        contextItem(R.id.item_delete, 0);
        waitForSnackbar(R.string.bookmark_removed);
        TestSupport.waitFor(() -> bookmarks() == 0);
    }

    @Test
    public void aBookmarkWithoutTitleTakesTheHost() {
        // A title of a single space counts as no title, and the expected title is the host part of
        // the link.
        DatabaseUpdateTask task = new DatabaseUpdateTask(activity, new DownloadRecord(" ", "https://video.example.net/watch?id=7"));
        // Called directly, so the task completes on the test thread and the dao can be read
        // straight away.
        task.run();
        assertEquals("video.example.net", DatabaseHelper.getInstance(activity).getBookmarkDao().findByLink("https://video.example.net/watch?id=7").getTitle());
    }
}
