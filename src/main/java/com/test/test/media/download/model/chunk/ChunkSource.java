/*
 * Keeps a segment line exactly as it was read. ChunkUtils.resolveChunkUrl turns it into a full
 * address against the playlist url.
 */
package com.test.test.media.download.model.chunk;

/**
 * One segment of a media playlist, as written in it (often relative to the playlist).
 */
public class ChunkSource {

    private final String location;

    public ChunkSource(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
