/*
 * Top of a parsed configuration; its request stays null when the JSON has no request.files
 * section.
 */
package com.test.test.helper.vo.v;

/**
 * A player configuration answer; its request holds the files.
 */
public class Response {

    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
