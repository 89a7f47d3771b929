/*
 * Built by ChunkUtils.loadPlan. Its url is the media playlist's own address, reached after
 * following any variant, and it is the base for resolving each chunk location. The list is kept as
 * passed.
 */
package com.test.test.media.download.model.chunk;

import java.util.List;

/**
 * A media playlist: its address and its segments in play order.
 */
public class ChunkPlan {

    private final String url;
    private final List<ChunkSource> chunks;

    public ChunkPlan(String url, List<ChunkSource> chunks) {
        this.url = url;
        this.chunks = chunks;
    }

    public String getUrl() {
        return url;
    }

    public List<ChunkSource> getChunks() {
        return chunks;
    }
}
