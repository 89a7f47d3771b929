/*
 * Drives the launcher start-up path under Robolectric. launch() builds MainActivity from the
 * package's launch intent and runs it through setup, and both tests start from that activity. The
 * first test checks that the browser screen shows its web view and selects the browse tab. The
 * second walks the bottom navigation: each screen is started from the intent the previous one
 * recorded and must mark its own tab.
 */
package com.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.snowwhiteapps.downloader.R;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.settings.SettingsActivity;
import com.test.test.v1.downloader.activity.InProgressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Using the package's launch intent exercises the manifest's launcher entry instead of a
        // hand-built intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherStartsTheBrowser() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchbox).getVisibility());
        // The web view is added to its placeholder at runtime, so a child at index 0 shows it was
        // created.
        assertNotNull(((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(R.id.browseButton, navigation.getSelectedItemId());
    }

    @Test
    public void eachTabOpensItsScreenWhichMarksIt() {
        // The arrays are parallel and their order matters: each step starts from the screen the
        // previous step opened, and the last step returns to MainActivity.
        int[] items = {R.id.downloadButton, R.id.settingsButtton, R.id.fileButton, R.id.browseButton};
        Class<?>[] screens = {InProgressActivity.class, SettingsActivity.class, DownloadHistoryFragment.class, MainActivity.class};
        Activity from = launch();
        for (int i = 0; i < items.length; i++) {
            ((BottomNavigationView) from.findViewById(R.id.navigation)).setSelectedItemId(items[i]);
            // The shadow records started activities instead of running them, so the test builds
            // the next screen itself from the recorded intent.
            Intent started = shadowOf(from).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup().get();
            assertEquals(items[i], ((BottomNavigationView) screen.findViewById(R.id.navigation)).getSelectedItemId());
            // The next tab is selected on the new screen, so each screen's own navigation handling
            // is exercised.
            from = screen;
        }
    }
}
