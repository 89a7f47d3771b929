/*
 * Tabs of a library screen; isPrivate returns false for null.
 */
package com.test.test.download;

public enum LibraryTab {
    GALLERY, DOWNLOADS, PRIVATE, FAVOURITE;

    public static boolean isPrivate(LibraryTab tab) {
        return PRIVATE.equals(tab);
    }
}
