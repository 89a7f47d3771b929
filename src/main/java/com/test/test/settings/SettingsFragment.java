/*
 * Builds the settings screen from R.xml.prefs and writes user edits into the
 * "com.test.test.preferences" file. onCreatePreferences registers this fragment as a click or
 * change listener, fills summaries from stored values and splits on API level. Below Android 10
 * the download directory can be picked and the video privacy switch is hidden. From Android 10 on,
 * the switch is shown and the directory gets no click listener. Clicks open a directory chooser
 * whose answer comes back through onActivityResult, open store or privacy links, share a text, or
 * queue a CacheClearTask on the shared TaskExecutor with the hosting SettingsActivity.
 */
package com.test.test.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.snowwhiteapps.downloader.R;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.download.DownloadUtils;
import com.test.test.download.model.StoragePaths;
import com.test.test.task.CacheClearTask;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class SettingsFragment  extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set in onCreatePreferences; the listeners and onActivityResult read it, so they depend on
     * that having run first.
     */
    private SharedPreferences preferences = null;
    private Preference downloadDirectoryPref, homePagePref;
    private SwitchPreference videoPrivacyPref;

    /**
     * Returns the stored path only when it is non-blank and the device runs below Android 10 (Q).
     * Otherwise it returns StoragePaths.absoluteDirectory, so on Q and later a stored custom path
     * is never shown.
     */
    private String resolveDownloadDirectory(String value) {
        if (value != null) {
            if (value.trim().length() > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return value;
            }
        }
        return StoragePaths.absoluteDirectory;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Request code 1 matches the startActivityForResult call in onPreferenceClick; only result
        // code 1 is taken as a chosen directory, and any other result leaves the stored path as it
        // was.
        if (requestCode == 1) {
            if (resultCode == 1) {
                // Stored under the same key resolveDownloadDirectory reads, and shown as the
                // summary at once instead of waiting for the screen to be rebuilt.
                String path = returnIntent.getStringExtra("selected_dir");
                preferences.edit().putString("downloaddirectory", path).apply();
                downloadDirectoryPref.setSummary(path);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs, rootKey);

        homePagePref = findPreference("homepage");
        homePagePref.setOnPreferenceChangeListener(this);

        findPreference("ratemyapp").setOnPreferenceClickListener(this);
        findPreference("browsinghistory").setOnPreferenceClickListener(this);
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
        findPreference("cookies").setOnPreferenceClickListener(this);

        // Mode 0 is Context.MODE_PRIVATE.
        preferences = getActivity().getSharedPreferences("com.test.test.preferences", 0);

        String homePage = preferences.getString("homepage", null);

        // A null or blank stored home page keeps the summary defined in the XML.
        if(homePage != null && homePage.trim().length() > 0) {
            homePagePref.setSummary(homePage);
        }

        downloadDirectoryPref = findPreference("downloaddirectory");
        // For example, a stored "/sdcard/Movies" shows as is on Android 9, while on Android 10 or
        // with nothing stored the summary is StoragePaths.absoluteDirectory.
        downloadDirectoryPref.setSummary(resolveDownloadDirectory(preferences.getString("downloaddirectory", null)));

        videoPrivacyPref = (SwitchPreference) findPreference("videoprivacy");

        // Only one of the two preferences gets a listener, matching the API split in
        // resolveDownloadDirectory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            downloadDirectoryPref.setOnPreferenceClickListener(this);
            videoPrivacyPref.setVisible(false);
        } else {
            videoPrivacyPref.setOnPreferenceChangeListener(this);
            videoPrivacyPref.setVisible(true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Both branches also write the value into this fragment's preferences file; returning true
        // lets the preference library accept the change as well.
        if(preference.getKey().equals("homepage")) {
            String value = (String)newValue;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preference.getKey(),value);
            editor.apply();
            preference.setSummary(value);

        } else if(preference.getKey().equals("videoprivacy")) {
            SharedPreferences.Editor editor = preferences.edit();
            // A SwitchPreference delivers its new state as a Boolean.
            editor.putBoolean(preference.getKey(),(Boolean)newValue);
            editor.apply();
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference.getKey().equals("downloaddirectory")) {
            final Intent chooserIntent = new Intent(getContext(), DirectoryChooserActivity.class);

            // Allow users to create a new directory with a fixed name.
            chooserIntent.putExtra(
                    "directory_name",
                    "VideoDownloader");

            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(chooserIntent, 1);
        } else if(preference.getKey().equals("ratemyapp")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.downloader"));
            startActivity(intent);
        } else if(preference.getKey().equals("share")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=com.example.downloader");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } else if(preference.getKey().equals("browsinghistory")) {
            Toast.makeText(getActivity(),R.string.delete_app_cache,Toast.LENGTH_SHORT).show();
            // The cast requires the host to be a SettingsActivity; the task receives that
            // activity.
            TaskExecutor.getInstance().execute(new CacheClearTask((SettingsActivity)getActivity()));
        } else if(preference.getKey().equals("privacy")) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/privacy.html"));
            // Launches the chooser only when some app can open the link, otherwise shows a toast.
            if(DownloadUtils.canResolveIntent(getContext(), sendIntent)) {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.select)));
            } else {
                Toast.makeText(getActivity(), R.string.no_application_found_URL, Toast.LENGTH_SHORT).show();
            }
        } else if(preference.getKey().equals("cookies")) {
            // Same task with an extra true argument, and no starting toast.
            TaskExecutor.getInstance().execute(new CacheClearTask((SettingsActivity)getActivity(), true));
        }

        // Every click is reported as handled, including keys with no branch above.
        return true;
    }
}
