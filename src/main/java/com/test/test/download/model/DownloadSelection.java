package com.test.test.download.model;

/**
 * The download a row action works on; DownloadActivity keeps one unused.
 */
public class DownloadSelection {
}
