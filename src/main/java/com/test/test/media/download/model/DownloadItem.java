/*
 * Holds one download's state. Identity, address, path, headers, media-store flag, title and type
 * are fixed at construction; status, progress, byte counts and error are changed through setters
 * as the download runs.
 */
package com.test.test.media.download.model;

import java.util.List;

/**
 * One row of the download engine's requests table, as CacheFileUtils reads it.
 */
public class DownloadItem {

    private final long id;
    /**
     * A status code compared against values defined elsewhere; setStatus replaces it without
     * checking.
     */
    private int status;
    private final String url;
    private final String filePath;
    private int progress;
    /**
     * Pairs with totalBytes; both are set independently, so nothing here keeps downloadedBytes at
     * or below totalBytes.
     */
    private long downloadedBytes;
    private long totalBytes;
    private int error;
    /**
     * Held by reference: getParam returns this same list, so changes made through it show in this
     * item.
     */
    private final List<HeaderPair> headers;
    private final boolean mediaStoreEnabled;
    private final String title;
    /**
     * Compared with DownloadType ordinals: 0 for a plain file, 1 for an HLS playlist.
     */
    private final int type;

    /**
     * mediaStoreEnabled is the _gallery flag: the finished file goes to the media store.
     */
    public DownloadItem(long id, int status, String url, String filePath, int progress, long downloadedBytes,
                        long totalBytes, int error, List<HeaderPair> headers, int priority, long time,
                        boolean mediaStoreEnabled, String title, int type) {
        this.id = id;
        this.status = status;
        this.url = url;
        this.filePath = filePath;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.error = error;
        this.headers = headers;
        this.mediaStoreEnabled = mediaStoreEnabled;
        this.title = title;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getProgress() {
        return progress;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns the headers list as stored, with no copy.
     */
    public List<HeaderPair> getParam() {
        return headers;
    }

    public boolean isMediaStoreEnabled() {
        return mediaStoreEnabled;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * Accepts any int; no range such as 0 to 100 is enforced here.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
}
