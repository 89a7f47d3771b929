/*
 * Value object for one row of the download history list, built either from a cursor with a library
 * tab or from DownloadManager data. As the shown cursors build it, title holds a file path and uri
 * holds display text, which is how DownloadHistoryAdapter reads them.
 */
package com.test.test.download.model;

import androidx.annotation.NonNull;

import com.test.test.download.LibraryTab;

import java.util.List;

public class DownloadRequest {

    private long id;
    private String title;
    private String uri;
    private long totalSize;
    private long bytesSoFar;
    private int status;

    private LibraryTab source;

    /**
     * status and bytesSoFar stay 0 on this path.
     */
    public DownloadRequest(long id, String title, String uri, long totalSize, LibraryTab source) {
        this.id = id;
        this.title = title;
        this.uri = uri;
        this.totalSize = totalSize;
        this.source = source;
    }

    public long getBytesSoFar() {
        return bytesSoFar;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getUri() {
        return uri;
    }

    public LibraryTab getSource() {
        return source;
    }

    public void setTitle(String title) {
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Keeps only id, status, bytesSoFar, totalSize, localUri as title and the title argument as
     * uri; source stays null and the other arguments are not stored.
     */
    public DownloadRequest(long id, int status, @NonNull String mediaProviderUri, @NonNull String localUri, int mediaType, long bytesSoFar, long totalSize, int reason, List<String> filenames, int numFailed, long lastModified, boolean videoQueued, String title, int localMediaType, boolean mmsDownloaded) {
        this.id = id;
        this.status = status;
        this.title = localUri;
        this.bytesSoFar = bytesSoFar;
        this.totalSize = totalSize;
        this.uri = title;
    }
}
