/*
 * Turns a parsed playlist into a DownloadInfo with one pending DownloadFile per chunk, in playlist
 * order. The info keeps the caller's url. The segments are resolved against the plan's url, which
 * differs from it when ChunkUtils followed a master playlist's variant.
 */
package com.test.test.model.download;

import com.test.test.download.model.DownloadFile;
import com.test.test.download.model.DownloadInfo;
import com.test.test.download.model.DownloadStatus;
import com.test.test.media.download.model.chunk.ChunkPlan;
import com.test.test.media.download.model.chunk.ChunkSource;
import com.test.test.media.download.model.chunk.ChunkUtils;

public class DownloadRecordFactory {

    /**
     * A new segment download of the playlist; each segment's address is resolved against the
     * playlist it was read from. Without a playlist it has no segments.
     */
    public static DownloadInfo create(ChunkPlan plan, String url, String directory, String title) {
        DownloadInfo info = new DownloadInfo(0, url, directory, title);
        if (plan != null) {
            for (ChunkSource chunk : plan.getChunks()) {
                // Every segment starts with id 0, no third value and the pending status.
                info.getSegments().add(new DownloadFile(0, ChunkUtils.resolveChunkUrl(chunk.getLocation(), plan.getUrl()), null, DownloadStatus.STATUS_PENDING));
            }
        }
        return info;
    }
}
