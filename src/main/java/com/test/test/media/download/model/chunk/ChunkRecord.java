/*
 * An unchanging snapshot of a playlist row: both counts are read once and never updated here, so
 * newer progress needs a new record.
 */
package com.test.test.media.download.model.chunk;

/**
 * A row of muInfo: the playlist of an HLS download, its chunk count and how many are written.
 */
public class ChunkRecord {

    private final long taskId;
    private final String url;
    private final int chunkCount;
    /**
     * Counted against chunkCount; for example 3 and 12 mean three of twelve chunks are written.
     */
    private final int downloadedCount;

    public ChunkRecord(long taskId, String url, int chunkCount, int downloadedCount) {
        this.taskId = taskId;
        this.url = url;
        this.chunkCount = chunkCount;
        this.downloadedCount = downloadedCount;
    }

    public String getUrl() {
        return url;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getDownloadedCount() {
        return downloadedCount;
    }
}
