/*
 * Static-only class whose dispatch method takes a listener and a download id.
 */
package com.test.test.callback;

public final class DownloadNotifier {
    public static void dispatch(DownloadListener2 listener, long id) {
    }
}
