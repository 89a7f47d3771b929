/*
 * Mutable record for one segment row: DownloadDao builds it from the segments table or fills in
 * its id after inserting it, and its file name and status change as the segment is written. The
 * url is set once at construction.
 */
package com.test.test.download.model;

/**
 * One segment of a segment download: its address, the file it was written to and its status.
 */
public class DownloadFile {

    private long id;
    private String url;
    private String fileName;
    private DownloadStatus status;

    public DownloadFile(long id, String url, String fileName, DownloadStatus status) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }
}
