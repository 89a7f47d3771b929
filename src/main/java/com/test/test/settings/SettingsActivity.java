/*
 * Hosts the settings screen: onCreate inflates the layout, sets up the bottom navigation and adds
 * a SettingsFragment to frame_container only on first creation. The two toast methods post through
 * runOnUiThread, so a background task can call them. Each method shows its success string when
 * passed true and the try-again string when passed false.
 */
package com.test.test.settings;

import android.os.Bundle;
import android.widget.Toast;

import com.snowwhiteapps.downloader.R;
import com.test.test.BaseActivity;

public class SettingsActivity extends BaseActivity {
    public void showCacheClearedToast(final boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SettingsActivity.this, success ? R.string.app_cache_cleared : R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            });
    }

    public void showCookiesClearedToast(final boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SettingsActivity.this, success ? R.string.app_cookies_cleared : R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        setupBottomNavigation();
        // A recreated activity gets its settings fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-selects the settings item every time the activity resumes.
        bottomNavigationView.setSelectedItemId(R.id.settingsButtton);
    }

    @Override
    public int getTabIndex() {
        return 2;
    }
}
