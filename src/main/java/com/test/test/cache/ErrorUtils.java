/*
 * Turns a failure message into a numeric code by testing fixed phrases in a set order, where the
 * first match wins.
 */
package com.test.test.cache;

/**
 * Maps a failure message to the code DownloadWorker branches on: -118 cancelled, -104 timed out
 * and -103 connection lost (both retried), -105 a refused HTTP answer, -100 anything else.
 */
public class ErrorUtils {

    public static int toErrorCode(String message) {
        if (message == null) {
            return -100;
        }
        if (message.equals("DIE")) {
            return -118;
        }
        String lower = message.toLowerCase();
        // Timeouts are tested before connection words, so "connect timed out" gives -104, and
        // "SSRV: connection reset" gives -103 rather than -105.
        if (lower.contains("timed out") || lower.contains("timeout")) {
            return -104;
        }
        if (lower.contains("connect") || lower.contains("reset") || lower.contains("unexpected end")) {
            return -103;
        }
        if (message.startsWith("SSRV:")) {
            return -105;
        }
        return -100;
    }
}
