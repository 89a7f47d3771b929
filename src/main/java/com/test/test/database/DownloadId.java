/*
 * Wraps a download id as a value object whose equality and hash code depend only on the id; the
 * no-argument constructor leaves the id at 0.
 */
package com.test.test.database;

public class DownloadId {
    private long id;

    public DownloadId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public DownloadId() {

    }


    @Override
    public boolean equals(Object obj) {
        return (obj instanceof DownloadId) && (id == ((DownloadId) obj).getId());
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
