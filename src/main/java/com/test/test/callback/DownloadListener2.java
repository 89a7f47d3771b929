/*
 * Callbacks fired with a download id once a history-row dialog is confirmed.
 */
package com.test.test.callback;

public interface DownloadListener2 {
    void onResult(long id,boolean deleteLocalFile);
    void onDelete(long id);
}
