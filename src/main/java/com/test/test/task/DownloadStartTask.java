/*
 * Runs as an AsyncTask that turns one DownloadItem into a download in the system DownloadManager,
 * showing a progress dialog before and a toast after. doInBackground picks one of three paths from
 * the item's flags. A favorite item has its stream list fetched from VideoApi, and the
 * lowest-height video stream is enqueued. A deleted item has raw data fetched and its first parsed
 * stream enqueued. Any other item is enqueued directly. enqueueDownload is the step subclasses
 * replace; on failure it records errorMessage, which onPostExecute shows on the UI thread.
 */
package com.test.test.task;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.test.test.MainActivity;
import com.test.test.database.DatabaseHelper;
import com.test.test.database.DownloadId;
import com.test.test.download.VideoApi;
import com.test.test.download.VideoListParser;
import com.test.test.download.DownloadUtils;
import com.test.test.helper.vo.v.Progressive;
import com.test.test.helper.vo.v.Response;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A background task inheriting {@link AsyncTask} which is used to enqueue new file downloads to the
 * {@link DownloadManager}.
 */
public class DownloadStartTask extends AsyncTask<DownloadItem, Boolean, DownloadItem> {
    /** A weak-reference to the calling activity. */
    WeakReference<MainActivity> activityRef;

    /**
     * The file path of the download directory where the application's downloads should be stored.
     */
    String destination;

    /**
     * Used to store an application dependent error message to help the user understand the
     * nature of the error.
     */
    private String errorMessage = null;

    /**
     * Constructs an instance of {@link DownloadStartTask} which is used to enqueue a download item
     * to the {@link DownloadManager}.
     *
     * @param activity instance of {@link MainActivity} calling this download request.
     * @param destination the directory where downloaded files should be placed.
     */
    public DownloadStartTask(MainActivity activity, String destination) {
        // A null destination makes enqueueDownload use the public Downloads directory.
        this.destination = destination;
        this.activityRef = new WeakReference<>(activity);
    }

    @SuppressWarnings("all")
    @Override
    protected DownloadItem doInBackground(DownloadItem... downloadItems) {

        // Only the first argument is processed.
        DownloadItem downloadItem = downloadItems[0];
        if (downloadItem == null) {
            return null;
        }

        if(downloadItem.isFavorite()){
            try {
                Response response = VideoApi.fetchResponse(downloadItem.getTitle());

                // Every link of the response chain is checked; if any is null the branch falls
                // through to the final return null.
                if(response != null && response.getRequest() != null && response.getRequest().getFiles() != null && response.getRequest().getFiles().getProgressive() != null){

                    // Sorts ascending by height, e.g. heights 720, 360 and 1080 become 360, 720
                    // and 1080, so the first video stream kept below is the lowest.
                    Collections.sort(response.getRequest().getFiles().getProgressive(), new Comparator<Progressive>() {
                        @Override
                        public int compare(Progressive progressive, Progressive other) {
                            return Integer.valueOf(progressive.getHeight()).compareTo(Integer.valueOf(other.getHeight()));
                        }
                    });

                    List<Progressive> progressives = response.getRequest().getFiles().getProgressive();

                    if(progressives != null){

                        // Video streams keyed by their height.
                        ArrayMap<Object, DownloadItem> map = new ArrayMap<>();
                        DownloadItem lowest = null;

                        for(Progressive progressive : progressives){

                            // Entries without a mime type or with a non-video mime type are
                            // skipped.
                            if(progressive.getMime() != null && progressive.getMime().startsWith("video")){
                                DownloadItem stream = new DownloadItem();
                                stream.setParent(downloadItem);
                                stream.setSavePath(progressive.getUrl());
                                stream.setDescription(progressive.getHeight());
                                // The map only tells whether any video stream was found; streams
                                // of equal height replace one another in it.
                                map.put(stream.getDescription(), stream);
                                // Because the list is sorted, the first stream kept is the one
                                // with the smallest height.
                                if (lowest == null) {
                                    lowest = stream;
                                }
                            }

                        }

                        if(!map.isEmpty()){
                            // Only one stream is enqueued; its parent link lets enqueueDownload
                            // clear the original item from the registry.
                            enqueueDownload(lowest);
                            return downloadItem;
                        } else{
                            return null;
                        }

                    } else {
                        return null;
                    }
                }
            } catch (Throwable ignore){}
        } else if (downloadItem.isDeleted()) {
            try {
                String data = VideoApi.fetchRaw(downloadItem.getTitle());
                // A body that begins with a JSON error object is treated as failure before any
                // parsing.
                if (data != null && data.startsWith("{\"error\"")) {
                    return null;
                }

                List<DownloadItem> items = VideoListParser.parseStreams(data, downloadItem);
                if (items != null && !items.isEmpty()) {
                    // Only the first parsed stream is enqueued.
                    enqueueDownload(items.get(0));
                } else {
                    return null;
                }
            } catch (Throwable ignore) {
                return null;
            }

            return downloadItem;

        } else {
            try {
                // Items with neither flag are enqueued as they are.
                enqueueDownload(downloadItem);
            } catch (Throwable ignore) {
                return null;
            }

            return downloadItem;
        }
        // Reached when the favorite path finds no usable response or throws.
        return null;
    }

    /**
     * Response returned doInBackground() is passed along to this onPostExecute() method.
     */
    @Override
    protected void onPostExecute(DownloadItem result) {
        MainActivity activity = activityRef.get();
        // If the activity is gone, the progress dialog is left to it and no toast is shown.
        if (!DownloadUtils.isActivityAlive(activity)) {
            return;
        }

        activity.dismissProgressDialog();
        if (result != null) {
            // On success the item goes to onDownloadRemoved, matching its removal from the
            // registry in enqueueDownload.
            activity.onDownloadRemoved(result);
            Toast.makeText(activity, "Downloading.", Toast.LENGTH_SHORT).show();
        } else {
            // When no specific message was recorded, a generic retry prompt is shown.
            if (DownloadUtils.isBlank(errorMessage)) {
                Toast.makeText(activity, "Please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Enqueues the item to the Download Manager, saving it to the public downloads directory
     * when no destination was supplied.
     */
    void enqueueDownload(DownloadItem item) throws Exception {
        try {
            // Resolve the URL to download the current item from
            String resolveUrl = resolveUrl(item);

            Uri downloadUri = Uri.parse(resolveUrl);
            DownloadManager.Request downloadRequest = new DownloadManager.Request(downloadUri);
            downloadRequest.setVisibleInDownloadsUi(true);
            // The item's source url string serves both as the notification title and as the file
            // name below.
            downloadRequest.setTitle(item.getSourceUrl());
            if (destination == null) {
                // Called only for its check; the result is discarded because DownloadManager takes
                // the directory and name separately. A name that escapes the directory, such as
                // one starting with ../, throws IllegalArgumentException before anything is
                // enqueued.
                resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        item.getSourceUrl());
                downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        item.getSourceUrl());
            } else {
                // For a custom destination the checked canonical file becomes the destination Uri
                // directly.
                downloadRequest.setDestinationUri(Uri.fromFile(resolveInside(new File(destination), item.getSourceUrl())));
            }
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            downloadRequest.allowScanningByMediaScanner();

            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                // Throwing here lands in the generic catch, which records the retry message.
                throw new Exception();
            }

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

            long downloadId = downloadManager.enqueue(downloadRequest);
            // Only a positive id is saved through the download DAO and leads to registry removal.
            if (downloadId > 0) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
                databaseHelper.getDownloadDao().insert(new DownloadId(downloadId));

                DownloadItem mate = null;
                // A stream built from a parent removes the parent, so the registry entry that was
                // detected is the one cleared.
                if (item.getParent() != null) {
                    mate = item.getParent();
                } else {
                    mate = item;
                }

                // remove item from registry.
                DownloadRegistry.getInstance().removeItem(mate);
            }
        } catch (final IllegalStateException e) {
            // Each catch records a message for onPostExecute and rethrows, so doInBackground
            // returns null.
            errorMessage = "Failed to get external storage public directory.";
            throw e;
        } catch (final SecurityException e) {
            errorMessage = "Failed to get external storage public directory.";
            throw e;
        } catch (Throwable e) {
            errorMessage = "Please try again.";
            throw e;
        }
    }

    /**
     * Resolves the given file name against the base directory and returns the canonical file,
     * which must lie within the base directory.
     */
    private static File resolveInside(File base, String name) throws IOException {
        // Both paths are canonicalised so that .. segments and symlinks are resolved before
        // comparison.
        File dir = new File(base, ".").getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String dirPath = dir.getPath();
        // The trailing separator keeps a sibling such as Downloads2 from matching the prefix
        // Downloads.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        // A name that resolves to the directory itself also fails, since that path lacks the
        // trailing separator.
        if (!target.getPath().startsWith(dirPath)) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return target;
    }

    /**
     * Responsible for resolving the URL to download files from.
     */
    String resolveUrl(DownloadItem item) {
        // Paused items download from their title field and all others from their save path.
        return item.isPaused() ? item.getTitle() : item.getSavePath();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; with the activity already gone no dialog is
        // shown.
        super.onPreExecute();
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.showProgressDialog();
        }
    }
}
