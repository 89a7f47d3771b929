/*
 * Filled by VideoApi.parseResponse from one progressive entry; each field stays null when the
 * entry lacks it, and the height is kept as text.
 */
package com.test.test.helper.vo.v;

/**
 * One progressive stream: its height as text, its mime type and its address.
 */
public class Progressive {

    private String height;
    private String mime;
    private String url;

    public String getHeight() {
        return height;
    }

    public String getMime() {
        return mime;
    }

    public String getUrl() {
        return url;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
