/*
 * Holds the files section of a parsed configuration, set by VideoApi.parseResponse.
 */
package com.test.test.helper.vo.v;

public class Request {

    private Files files;

    public Files getFiles() {
        return files;
    }

    public void setFiles(Files files) {
        this.files = files;
    }
}
