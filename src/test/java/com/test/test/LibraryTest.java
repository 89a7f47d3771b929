/*
 * Drives DownloadHistoryFragment, built as an activity, over three lists: media store videos from
 * any owner, the videos this app's package owns, and private downloads kept in DownloadDatabase
 * with their files in the app's external Download folder. Each test seeds MediaStoreProvider and
 * the database, calls open(), then switches lists with the filter chips and reads rows back
 * through the list adapter. Loading happens asynchronously, so every step waits on waitForRows
 * until the expected count and first title appear.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.ChipGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.snowwhiteapps.downloader.R;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.download.thread.DownloadManager2;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.media.download.model.DownloadRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Context context;
    private MediaStoreProvider mediaStore;
    /**
     * Set only by open(), together with list; row, text and waitForRows read them, so these
     * helpers need open() to have run first.
     */
    private DownloadHistoryFragment activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Called before the context or database is touched, so singleton state it clears can only
        // be rebuilt by this test's own calls.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ComponentName player = new ComponentName("player.app", "player.app.Player");
        // The player activity gets VIEW and SEND filters for video types below, so the implicit
        // intents from the view and share buttons have an activity to resolve to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents started through startActivity carry CATEGORY_DEFAULT, so a filter
            // without it would not match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("video/*");
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its first query and its
        // permission request have already run on return.
        activity = Robolectric.buildActivity(DownloadHistoryFragment.class).setup().get();
        list = activity.findViewById(R.id.listView);
        // The screen must ask for READ_EXTERNAL_STORAGE as it opens; the first test answers this
        // same request later to force a reload.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so getNextStartedActivity in a test returns only activities started by that
        // test's own clicks.
        shadowOf(activity).clearNextStartedActivities();
    }

    private View row(int position) {
        // A null convertView makes the adapter bind a new view to the current cursor on each call;
        // the view is not attached to the list, so clicks go to it directly.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The optional title tells lists of equal length apart: switching from the app's downloads to
     * private downloads shows one row both before and after, so waitForRows(1, "My secret.mp4")
     * waits until "mine.mp4" has been replaced.
     */
    private void waitForRows(int count, String... firstTitle) {
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count
                && (firstTitle.length == 0 || firstTitle[0].equals(text(row(0), R.id.titleTextView))));
    }

    private long privateVideo(String name, byte[] bytes) throws Exception {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        DownloadDatabase database = DownloadDatabase.getInstance(context);
        // The title is "My " + name, which the private list shows instead of the file name, so
        // secret.mp4 appears as "My secret.mp4".
        long id = database.insertRequest(new DownloadRequest("http://127.0.0.1:1/" + name, dir.getPath(), name, "My " + name), true);
        Files.write(new File(dir, name).toPath(), bytes);
        // Both size arguments are the byte count; 512 bytes later read as "0.50 KB" in the row.
        database.updateFileSize(id, bytes.length, bytes.length);
        // Status 903 is the same value the first test later passes to dispatchProgress; the
        // returned id is the database key used to look the entry up again.
        database.updateStatus(id, 903, -1);
        return id;
    }

    private void confirm(View row, int button) {
        // The row button opens a confirmation AlertDialog; the cast fails if the latest dialog is
        // anything else, and its positive button carries out the action.
        row.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chipsPickTheTabAndCompletionsAndPermissionsReload() throws Exception {
        mediaStore.add("other.mp4", "other.app", new byte[2048]);
        // Provider ids start at 100, so other.mp4 is 100 and mine is 101, owned by this app's
        // package.
        long mine = mediaStore.add("mine.mp4", context.getPackageName(), new byte[1024]);
        privateVideo("secret.mp4", new byte[512]);
        open();
        // The gallery list shows both media store rows but not the private entry; rows come newest
        // id first, so mine (101) is row 0 and other.mp4 row 1.
        waitForRows(2);
        assertEquals("other.mp4", text(row(1), R.id.titleTextView));
        assertEquals(mediaStore.fileOf(mine).getPath(), text(row(0), R.id.pathTextView));
        // 1024 bytes give "1.00 KB"; the provider reports the size from the file's current length.
        assertEquals("1.00 KB", text(row(0), R.id.status_TextView));
        assertTrue(ImageLoader.getInstance().isInited());
        ImageView thumbnail = row(0).findViewById(R.id.downloadImageView);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(thumbnail).startsWith("content://media/external/video/media/" + mine));

        ChipGroup chips = activity.findViewById(R.id.filter_chip_SS_group);
        // Kept from before the switch so the test can check that changing chips closes the gallery
        // cursor.
        Cursor gallery = ((CursorAdapter) list.getAdapter()).getCursor();
        chips.check(R.id.filter_downloads);
        // The downloads list keeps only rows whose owner is this app's package, leaving mine.mp4.
        waitForRows(1, "mine.mp4");
        assertTrue(gallery.isClosed());

        chips.check(R.id.filter_private_downloads);
        waitForRows(1, "My secret.mp4");
        View secret = row(0);
        assertEquals(View.GONE, secret.findViewById(R.id.pathTextView).getVisibility());
        assertEquals("0.50 KB", text(secret, R.id.status_TextView));

        privateVideo("second.mp4", new byte[100]);
        // The progress event for the new entry, carrying the same status 903 and its file name, is
        // expected to make the private list reload to two rows.
        DownloadManager2.getInstance().dispatchProgress(1, 903, 100, 1, 1, -1, "second.mp4");
        waitForRows(2);

        privateVideo("third.mp4", new byte[100]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants the READ_EXTERNAL_STORAGE request made in open(); the reload that follows picks
        // up third.mp4, which got no progress event.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForRows(3);
    }

    @Test
    public void openShareAndDeleteVideos() throws Exception {
        mediaStore.add("other.mp4", "other.app", new byte[2048]);
        long mine = mediaStore.add("mine.mp4", context.getPackageName(), new byte[1024]);
        long secret = privateVideo("secret.mp4", new byte[512]);
        open();
        ChipGroup chips = activity.findViewById(R.id.filter_chip_SS_group);
        chips.check(R.id.filter_downloads);
        waitForRows(1, "mine.mp4");

        row(0).findViewById(R.id.viewButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The player gets a URI from the app's own file provider, built from the Movies file name
        // media-101.mp4, rather than the media store content URI.
        assertEquals("content://com.snowwhiteapps.downloader.provider/external/Movies/media-" + mine + ".mp4", view.getData().toString());
        row(0).findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing attaches the same file provider URI as EXTRA_STREAM.
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        confirm(row(0), R.id.deleteButton);
        waitForRows(0);
        // Deleting mine leaves only other.mp4, which belongs to another package.
        assertEquals(1, mediaStore.rows.size());

        chips.check(R.id.filter_private_downloads);
        waitForRows(1, "My secret.mp4");
        File file = new File(DownloadDatabase.getInstance(context).getRequest(secret).getFilePath());
        row(0).performClick();
        // A tap anywhere on a private row opens the file through the provider's private/Download
        // path.
        assertEquals("content://com.snowwhiteapps.downloader.provider/private/Download/secret.mp4",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        confirm(row(0), R.id.deleteButton);
        waitForRows(0);
        // Deleting a private entry removes both its file and, below, its database row.
        assertFalse(file.exists());
        assertNull(DownloadDatabase.getInstance(context).getRequest(secret));

        // An entry whose file is already gone is deleted all the same.
        long gone = privateVideo("gone.mp4", new byte[10]);
        new File(DownloadDatabase.getInstance(context).getRequest(gone).getFilePath()).delete();
        // gone.mp4 was inserted after the list loaded and with no progress event, so the list is
        // reloaded by hand.
        activity.clearAndReload();
        waitForRows(1, "My gone.mp4");
        confirm(row(0), R.id.deleteButton);
        waitForRows(0);
        assertNull(DownloadDatabase.getInstance(context).getRequest(gone));
    }

    @Test
    public void savePrivateVideoToTheGallery() throws Exception {
        long secret = privateVideo("secret.mp4", "private bytes".getBytes());
        File file = new File(DownloadDatabase.getInstance(context).getRequest(secret).getFilePath());
        open();
        ((ChipGroup) activity.findViewById(R.id.filter_chip_SS_group)).check(R.id.filter_private_downloads);
        waitForRows(1, "My secret.mp4");

        // Saving moves the private video into the media store; the row leaves the private list.
        confirm(row(0), R.id.saveButton);
        waitForRows(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shown during the copy is a different dialog from the confirmation
        // AlertDialog.
        assertFalse(progress instanceof AlertDialog);
        TestSupport.waitFor(() -> !progress.isShowing());
        assertFalse(file.exists());
        // The provider held no rows in this test, so the only key is the row the save inserted.
        long saved = mediaStore.rows.keySet().iterator().next();
        assertEquals("secret.mp4", mediaStore.rows.get(saved).getAsString("_display_name"));
        // The bytes reach media-<id>.mp4 through the provider's openFile, and the private copy is
        // gone.
        assertEquals("private bytes", new String(Files.readAllBytes(mediaStore.fileOf(saved).toPath())));
    }
}
