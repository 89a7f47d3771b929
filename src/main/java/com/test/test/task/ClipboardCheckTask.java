/*
 * Polls the clipboard once per run. When it holds a Uri that is not yet registered, the link is
 * resolved through VideoApi into a DownloadItem, added to DownloadRegistry and reported to
 * MainActivity. Whether the run succeeds or throws, it asks the activity to schedule the next
 * check. The loop therefore stops only when the activity is gone or finishing.
 */
package com.test.test.task;

import android.net.Uri;

import com.test.test.MainActivity;
import com.test.test.download.ClipboardHelper;
import com.test.test.download.VideoApi;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;

import java.lang.ref.WeakReference;

public class ClipboardCheckTask implements Runnable {

    /**
     * Weak, so the repeating check does not keep a closed activity alive.
     */
    private WeakReference<MainActivity> activityRef;


    public ClipboardCheckTask(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        try {
            String dataUri = null;
            Object data = ClipboardHelper.getInstance().getClipData();
            if (data != null) {
                // Only Uri clip data is handled; any other type leaves dataUri null and goes
                // straight to rescheduling.
                if (data instanceof Uri) {
                    dataUri = ((Uri) data).toString();
                }
            }

            if (dataUri != null) {
                if (!DownloadRegistry.getInstance().containsItem(dataUri)) {
                    // Links containing this marker are never fetched.
                    if(!dataUri.contains("_ld")){
                        DownloadItem video = VideoApi.fetchItemFromUri(dataUri);
                        if (video != null) {
                            // Checked again after the network fetch, since the same link may have
                            // been registered while it ran.
                            if (!DownloadRegistry.getInstance().containsItem(dataUri)) {
                                // The activity is told only when the registry reports that it
                                // accepted the item.
                                if (DownloadRegistry.getInstance().addItem(null, video)) {
                                    final MainActivity activity = activityRef.get();
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    activity.onVideoDetected(video);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable ignored) {
        } finally {
            // The next check is scheduled after a failed one too.
            final MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.scheduleClipboardCheck();
            }
        }
    }
}
