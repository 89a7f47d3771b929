/*
 * Holds only the HLS address that VideoApi.parseResponse reads; it has no getter.
 */
package com.test.test.helper.vo.v;

/**
 * The HLS entry of a configuration's files.
 */
public class Hls {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
