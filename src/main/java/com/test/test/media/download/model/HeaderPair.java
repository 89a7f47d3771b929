/*
 * A header name and value, both fixed in the constructor; no accessors are declared.
 */
package com.test.test.media.download.model;

/**
 * One request header of a download, as stored in the _headers JSON.
 */
public class HeaderPair {

    private final String key;
    private final String value;

    public HeaderPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
