/*
 * The ordinal is the stored value, so FILE must stay first and new kinds go after M3U8.
 */
package com.test.test.media.download.model;

/**
 * Stored by ordinal in the requests table's _type column, whose default 0 is a plain file.
 */
public enum DownloadType {
    FILE,
    M3U8
}
