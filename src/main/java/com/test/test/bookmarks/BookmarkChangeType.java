/*
 * Lists the three kinds of change a bookmark can undergo: add, update and delete.
 */
package com.test.test.bookmarks;

public enum BookmarkChangeType {

    ADD,
    UPDATE,
    DELETE;
}
