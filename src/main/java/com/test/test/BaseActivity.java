/*
 * Base for the app's bottom-navigation screens: onCreate prepares the shared image loader, a
 * subclass calls setupBottomNavigation once its layout is set, and tab taps then go through
 * onNavigationItemSelected, which compares the tapped tab with getTabIndex and starts the matching
 * screen. Permission handling is a two-step pair: requestPermission asks the system, and
 * onRequestPermissionsResult calls the onLoadRequested hook when the single permission asked for
 * comes back granted.
 */
package com.test.test;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.snowwhiteapps.downloader.R;
import com.test.test.download.DownloadUtils;
import com.test.test.downloader.system.SystemInProgressActivity;
import com.test.test.downloader.tablayout.DownloadHistoryFragment;
import com.test.test.settings.SettingsActivity;
import com.test.test.v1.downloader.activity.InProgressActivity;

/**
 * The screens of the bottom navigation: 0 browse, 1 downloads, 2 settings, 3 files. Each screen
 * names its tab in getTabIndex; choosing another tab opens that tab's screen.
 */
public abstract class BaseActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code checked in onRequestPermissionsResult, so results of other requests never
     * trigger onLoadRequested.
     */
    private static final int PERMISSION_REQUEST = 1;
    /**
     * The position in this array is the tab index, so entries 0 to 3 must match the cases in
     * onNavigationItemSelected and the values subclasses return from getTabIndex.
     */
    private static final int[] TAB_ITEMS = {R.id.browseButton, R.id.downloadButton, R.id.settingsButtton, R.id.fileButton};

    protected BottomNavigationView bottomNavigationView;

    public abstract int getTabIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is process-wide, so whichever screen is created first initialises it and
        // every later screen skips the call.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    /**
     * Must run after setContentView, since the bar is looked up in the inflated layout and
     * findViewById finds nothing before that.
     */
    protected void setupBottomNavigation() {
        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // A linear search of TAB_ITEMS turns the menu id into a tab index; the download button,
        // for example, stops the loop at 1. An id not in the array leaves tab at 4, which takes
        // the default case.
        int tab = 0;
        while (tab < TAB_ITEMS.length && TAB_ITEMS[tab] != item.getItemId()) {
            tab++;
        }
        // Tapping the current screen's own tab starts nothing and keeps the tab marked.
        if (tab == getTabIndex()) {
            return true;
        }
        Class<?> screen;
        switch (tab) {
            case 0:
                screen = MainActivity.class;
                break;
            case 1:
                // The downloads tab opens one of two screens, chosen on each tap from the current
                // download mode.
                screen = DownloadUtils.isExternalDownloadMode() ? SystemInProgressActivity.class : InProgressActivity.class;
                break;
            case 2:
                screen = SettingsActivity.class;
                break;
            default:
                screen = DownloadHistoryFragment.class;
                break;
        }
        // REORDER_TO_FRONT brings an already running instance of the screen forward instead of
        // stacking a new one on top.
        startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return isSelectionAllowed();
    }

    /**
     * Whether the bar marks the tab chosen to leave this screen.
     */
    protected boolean isSelectionAllowed() {
        return true;
    }

    /**
     * Runs once a requested permission has been granted.
     */
    protected void onLoadRequested() {
    }

    /**
     * Asks for the permission when it is not held; the rationale, when given, is shown first if
     * the user refused before.
     */
    protected void requestPermission(String rationale, String permission) {
        // When the permission is already held nothing is asked and onLoadRequested is not called,
        // so a caller has to load on its own in that case.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for exactly one permission, so the first result alone decides.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLoadRequested();
        }
    }
}
