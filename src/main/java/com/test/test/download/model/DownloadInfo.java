/*
 * Mutable record built by DownloadDao.findById, or built before DownloadDao.insert, which replaces
 * its id with the new videos row id. After construction only the id, file name, status and
 * progress can change.
 */
package com.test.test.download.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment download of VideoDownloadService: the playlist it came from, the folder it is written
 * to, the merged file's name, its status, how many segments are done, and the segments.
 */
public class DownloadInfo {

    private long id;
    private String url;
    private String directory;
    private String title;
    private String fileName;
    /**
     * A new download counts as pending until another status is set.
     */
    private DownloadStatus status = DownloadStatus.STATUS_PENDING;
    private int progress;
    private List<DownloadFile> segments = new ArrayList<>();

    public DownloadInfo(long id, String url, String directory, String title) {
        this.id = id;
        this.url = url;
        this.directory = directory;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDirectory() {
        return directory;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public List<DownloadFile> getSegments() {
        // The live list is returned, so callers such as findById add segments through it.
        return segments;
    }

    public int getSegmentCount() {
        // Always the current list size; three added segments give 3.
        return segments.size();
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

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
