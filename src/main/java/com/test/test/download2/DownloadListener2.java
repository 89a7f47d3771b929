/*
 * Receives the download list's pause and retry button presses by download id.
 */
package com.test.test.download2;

public interface DownloadListener2 {

    void onRemoved(long downloadId);

    void onStatusChanged(long downloadId, int status);
}
