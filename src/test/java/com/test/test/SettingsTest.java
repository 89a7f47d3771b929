/*
 * Robolectric tests of the settings screen. setUp resets the app's singletons, builds a resumed
 * SettingsActivity, takes the SettingsFragment it placed in R.id.frame_container, and opens the
 * shared preferences file the tests read stored values from. Each test acts on preferences through
 * the fragment, then checks one or more of: the stored value, the preference summary, a started
 * intent or a toast. Some tests then build a MainActivity to see the setting take effect there.
 * Work that ends in a toast from the background is awaited with TestSupport.waitFor, which also
 * runs the main looper.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.snowwhiteapps.downloader.R;
import com.test.test.download.model.StoragePaths;
import com.test.test.settings.SettingsActivity;
import com.test.test.settings.SettingsFragment;
import com.test.test.task.CacheClearTask;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;
    private SettingsFragment fragment;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // This must come before the activity is built, so the screen and everything it touches
        // start from new singletons instead of those a previous test left in this process.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setup() has taken the activity through resume, so the fragment transaction has run and
        // findFragmentById can find the fragment; the cast fails if another fragment sits in that
        // container.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Values are read straight from this file; if the app stored its settings under another
        // name, the reads below would return their defaults and the assertions would fail.
        preferences = activity.getSharedPreferences("com.test.test.preferences", Context.MODE_PRIVATE);
    }

    /**
     * findPreference returns null for an unknown key, so a misspelt key shows up as a
     * NullPointerException in the test.
     */
    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    @Test
    public void homePageIsStoredShownAndOpenedByTheBrowser() {
        // callChangeListener only invokes the fragment's listener and persists nothing itself, so
        // the two checks below prove that the listener both stores the value and sets the summary.
        preference("homepage").callChangeListener("start.example.org");
        assertEquals("start.example.org", preferences.getString("homepage", null));
        assertEquals("start.example.org", preference("homepage").getSummary());

        MainActivity browser = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((FrameLayout) browser.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals("http://start.example.org", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoPrivacySwitchIsStoredAndShownOnTheSheet() {
        SwitchPreference privacy = fragment.findPreference("videoprivacy");
        assertTrue(privacy.isVisible());
        // Clicking a SwitchPreference flips its checked state and persists it; because the read
        // below defaults to false, a true result proves the write happened.
        privacy.performClick();
        assertTrue(preferences.getBoolean("videoprivacy", false));

        MainActivity browser = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.test.test.download.model.DownloadItem item = new com.test.test.download.model.DownloadItem();
        item.setTitle("http://a.test/clip.mp4");
        // The fresh registry from setUp gets one item so the floating button has something to show
        // on the sheet.
        com.test.test.download.model.DownloadRegistry.getInstance().addItem(null, item);
        browser.findViewById(R.id.buttonFloat).performClick();
        // The sheet reports the privacy setting in the view with the id downlaodDirectory.
        assertEquals("Video privacy: ON", ((TextView) browser.findViewById(R.id.downlaodDirectory)).getText().toString());

        privacy.performClick();
        // The read defaults to true, so false can only come from the second click writing it.
        assertFalse(preferences.getBoolean("videoprivacy", true));
    }

    @Test
    public void downloadDirectoryComesFromTheChooser() {
        // Before any choice is made, the summary shows StoragePaths.absoluteDirectory.
        assertEquals(StoragePaths.absoluteDirectory, preference("downloaddirectory").getSummary());

        // From Android 10 the directory is fixed; below it a tap opens the chooser.
        fragment.onPreferenceClick(preference("downloaddirectory"));
        // The fragment must have started the chooser for a result; getNextStartedActivityForResult
        // takes that start off the shadow's queue.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        // The chooser's root holds the path text, then the New folder and Select buttons at
        // indexes 1 and 2. The first creates and opens the folder named by the intent's
        // "directory_name" extra; the second returns the current directory. So the result ends in
        // VideoDownloader only if the fragment put that name in the intent.
        LinearLayout root = (LinearLayout) ((FrameLayout) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) root.getChildAt(1)).performClick();
        ((Button) root.getChildAt(2)).performClick();
        String selected = shadowOf(picker).getResultIntent().getStringExtra("selected_dir");
        assertTrue(selected.endsWith(File.separator + "VideoDownloader"));
        // The folder must really exist on disk, made by the New folder tap.
        assertTrue(new File(selected).isDirectory());

        // The picker was built on its own, so its result reaches the fragment only through this
        // call, carrying the picker's own result code.
        fragment.onActivityResult(1, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(selected, preferences.getString("downloaddirectory", null));
        assertEquals(selected, preference("downloaddirectory").getSummary());
    }

    @Test
    public void clearCacheAndCookies() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.html");
        cached.createNewFile();
        CookieManager.getInstance().setCookie("http://example.com", "session=1");
        // The cache click shows delete_app_cache at once, and app_cache_cleared only when the
        // background clearing ends.
        preference("browsinghistory").performClick();
        assertEquals(activity.getString(R.string.delete_app_cache), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> activity.getString(R.string.app_cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        preference("cookies").performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.app_cookies_cleared).equals(ShadowToast.getTextOfLatestToast()));
        // CookieManager returns null, not an empty string, when no cookie is left for the URL.
        assertEquals(null, CookieManager.getInstance().getCookie("http://example.com"));

        // The two-argument form clears the cache too.
        new File(activity.getCacheDir(), "page.html").createNewFile();
        // run() is called on the test thread. The new file has the same path as cached, so the
        // check below applies to it.
        new CacheClearTask(activity, false).run();
        TestSupport.waitFor(() -> activity.getString(R.string.app_cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    @Test
    public void aRecreatedScreenKeepsOneSettingsFragment() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // recreate() destroys the activity and builds it again from saved state, where the
        // fragment manager restores the fragment; a count of 2 would mean a second fragment was
        // added on top of the restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void rateShareAndPrivacyOpenTheirIntents() {
        preference("ratemyapp").performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().startsWith("https://play.google.com/store/apps/details"));

        preference("share").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share text is wrapped in a chooser; the inner intent travels in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name)));

        preference("privacy").performClick();
        // At first no activity can handle an https VIEW intent, so the privacy click shows this
        // toast rather than starting anything.
        assertEquals(activity.getString(R.string.no_application_found_URL), ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("browser.app", "browser.app.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity resolve only to activities that declare
        // CATEGORY_DEFAULT, so the fake browser's filter needs it along with the https scheme.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        preference("privacy").performClick();
        // With a handler present, the same click starts a chooser whose inner intent carries the
        // privacy URL.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://apps.example/privacy.html"), ((Intent) privacy.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
