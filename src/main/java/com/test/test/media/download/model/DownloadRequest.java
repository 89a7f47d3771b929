/*
 * Describes a download to create, with every value fixed once set. The absolute path is built once
 * in the constructor, while the type is worked out from the url on each call.
 */
package com.test.test.media.download.model;

import com.test.test.download.model.VideoFormat;

import java.io.File;

/**
 * A new download for the engine: the file fileName in dir, fetched from url.
 */
public class DownloadRequest {

    private final String url;
    private final String filePath;
    private final String title;

    public DownloadRequest(String url, String dir, String fileName, String description) {
        this.url = url;
        // Joins the two parts; for example "/data/x" and "a.mp4" give "/data/x/a.mp4". A relative
        // dir is resolved against the process's working directory.
        this.filePath = new File(dir, fileName).getAbsolutePath();
        this.title = description;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An HLS playlist address is fetched chunk by chunk; anything else as one file.
     */
    public int getType() {
        // A contains test, so the extension counts anywhere in the url, a query string included.
        return url.contains(VideoFormat.m3u8.getExtension()) ? DownloadType.M3U8.ordinal() : DownloadType.FILE.ordinal();
    }
}
