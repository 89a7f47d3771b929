/*
 * Plain holder pairing a title and uri with a numeric action and id. Nothing is checked, so null
 * strings and any int action are stored as given.
 */
package com.test.test.download.model;

/**
 * Title and uri come from construction; id and action stay 0 until set.
 */
public class DownloadRecord {

    private String title;
    private String uri;
    private int action;
    private long id;

    public DownloadRecord(String title, String uri) {
        this.title = title;
        this.uri = uri;
    }

    public int getAction() {
        return action;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
