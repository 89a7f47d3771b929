/*
 * Plain holder filled by DownloadRepository.getRecord: the id is fixed at construction, while the
 * address and title are set afterwards and stay null until then.
 */
package com.test.test.data;

/**
 * A system download this app started: its DownloadManager id, address and title.
 */
public class DownloadRecord {

    private final long id;
    private String url;
    private String title;

    public DownloadRecord(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
