/*
 * Download states, each with a distinct single-bit code and a display label. fromCode maps a code
 * back by exact value, e.g. 8 gives STATUS_SUCCESS, while combined bits such as 3, and any other
 * value, give null. Declaration order differs from code order, so ordinal() does not follow the
 * code.
 */
package com.test.test.download.model;

public enum DownloadStatus {
    STATUS_PAUSED(1 << 2, "Paused"),
    STATUS_FAILED(1 << 4, "Failed"),
    STATUS_PENDING(1 << 0, "Waiting"),
    STATUS_RUNNING(1 << 1, "In-Progress"),
    STATUS_SUCCESS(1 << 3, "Completed"),
    STATUS_REMOVED(1 << 5, "Removed");

    private final int code;
    private final String label;

    DownloadStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public static DownloadStatus fromCode(int code) {
        switch (code) {
            case 1:
                return STATUS_PENDING;
            case 2:
                return STATUS_RUNNING;
            case 4:
                return STATUS_PAUSED;
            case 8:
                return STATUS_SUCCESS;
            case 16:
                return STATUS_FAILED;
            case 32:
                return STATUS_REMOVED;
        }
        return null;
    }
}
