/*
 * Replaces DownloadStartTask's DownloadManager step with the app's own downloader. It picks a free
 * file name, stores a DownloadRequest in DownloadDatabase and starts it through
 * DownloadServiceController. Stream selection and UI callbacks stay in the parent, and only
 * enqueueDownload differs. If any step throws, the prepared target file is deleted before the
 * exception goes back to the parent.
 */
package com.test.test.task;

import android.app.Activity;

import com.test.test.MainActivity;
import com.test.test.download.DownloadUtils;
import com.test.test.media.download.model.DownloadRequest;
import com.test.test.download.db.DownloadDatabase;
import com.test.test.cache.CacheFileUtils;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.VideoFormat;
import com.test.test.v1.downloader.service.DownloadServiceController;

import java.io.File;

/**
 * A {@link DownloadStartTask} which enqueues new file downloads to the application's own
 * downloader instead of the system download manager.
 */
public class InternalDownloadTask extends DownloadStartTask {

    /**
     * Passed unchanged to insertRequest with the stored request.
     */
    private boolean allowMetered;

    public InternalDownloadTask(MainActivity activity, String destination, boolean allowMetered) {
        super(activity, destination);
        this.allowMetered = allowMetered;
    }

    /**
     * Enqueues the request to the application downloader, storing the file in the
     * supplied destination directory.
     */
    @Override
    void enqueueDownload(DownloadItem item) throws Exception {
        // Fetch file directory and name.
        String destinationDir = destination;

        VideoFormat format = VideoFormat.fromName(item.getSourceUrl());
        // Unknown names, and formats whose extension contains the m3u extension, are saved as mp4.
        if (format == null || format.getExtension().contains(VideoFormat.m3u.getExtension())) {
            format = VideoFormat.mp4;
        }

        DownloadRequest objectToDownload = null;
        try {
            MainActivity activity = activityRef.get();
            // With the activity gone nothing is enqueued and no exception is thrown, so the parent
            // returns the item as a success.
            if (DownloadUtils.isActivityAlive(activity)) {

                // buildUniqueFile never returns null, so the file name always comes from target.
                File target = findAvailableFile(destinationDir, item.getDisplayName(), format.getExtension(), activity);

                // Create the download request
                objectToDownload = new DownloadRequest(
                        /* resolveDownloadUrl */resolveUrl(item),
                        /* destinationDir */ destinationDir,
                        /* filename */ target == null ? item.getSourceUrl() : target.getName(),
                        /* description */ item.getDisplayName());

                // Prepare the target file
                CacheFileUtils.prepareFile(objectToDownload.getFilePath());

                // Store the download request and retrieve an assigned download ID
                DownloadDatabase database = DownloadDatabase.getInstance(activity.getApplicationContext());
                long ref = database.insertRequest(objectToDownload, allowMetered);
                // -1 marks a failed insert; throwing sends control to the catch, which deletes the
                // prepared file.
                if (ref == -1) {
                    // The request could not be stored
                    throw new Exception();
                }

                // Hand the download over to the download service
                DownloadServiceController.retryDownload(activity.getApplicationContext(), ref);

                DownloadItem mate = null;
                if(item.getParent() != null){
                    mate = item.getParent();
                } else {
                    mate = item;
                }

                // remove item from registry.
                DownloadRegistry.getInstance().removeItem(mate);

            }
        } catch (Exception e) {
            // objectToDownload is still null only if the failure came before the request was
            // built, in which case no file was prepared.
            if (objectToDownload != null) {
                if (CacheFileUtils.fileExists(objectToDownload.getFilePath())) {
                    CacheFileUtils.deleteFile(objectToDownload.getFilePath());
                }
            }

            throw e;
        }
    }

    /**
     * Two checks combine here. buildUniqueFile avoids files already on disk, and this loop avoids
     * paths held by stored requests whose files may not exist yet. E.g. for clip with mp4,
     * clip.mp4 is tried first; if the database holds it, simpleName becomes clip_2 and the next
     * candidate is clip_2_1.mp4.
     */
    private File findAvailableFile(String destination, String fullName, String fileExt, Activity activity) throws Exception {
        String simpleName = fullName;

        int repeatCount = 1;

        File target = buildUniqueFile(destination, simpleName, fileExt, true);

        while (DownloadDatabase.getInstance(activity.getApplicationContext()).existsByPath(target.getAbsolutePath())) {
            repeatCount++;
            simpleName = fullName + "_" + repeatCount;
            target = buildUniqueFile(destination, simpleName, fileExt, false);
        }

        return target;
    }

    private File buildUniqueFile(String destination, String simpleName, String fileExt, boolean isOriginalName){

        int repeatCount = 1;

        String fileName = null;
        File target = null;

        if (isOriginalName) {
            fileName = simpleName + "." + fileExt;
            target = new File(destination, fileName);
        } else {
            // A non-original name gets _1 straight away, e.g. clip_2 becomes clip_2_1.mp4.
            fileName = String.format("%s_%s.%s", simpleName, String.valueOf(repeatCount), fileExt);
            target = new File(destination, fileName);
            repeatCount++;
        }

        // Each name already on disk bumps the suffix, e.g. clip.mp4 existing leads to clip_1.mp4,
        // then clip_2.mp4, until a free name is found.
        while (target.exists()) {
            fileName = String.format("%s_%s.%s", simpleName, String.valueOf(repeatCount), fileExt);
            target = new File(destination, fileName);
            repeatCount++;
        }

        return target;

    }
}
