/*
 * loadPlan fetches a playlist, keeps its trimmed non-blank lines and either follows the first
 * variant recursively or collects its segment lines into a ChunkPlan. resolveChunkUrl resolves
 * relative locations for variants here and for segments in DownloadRecordFactory.
 */
package com.test.test.media.download.model.chunk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads HLS playlists.
 */
public class ChunkUtils {

    /**
     * Fetches the playlist at url. A master playlist leads to its first variant; a media playlist
     * gives its segments. Returns null when the address does not answer with a playlist that has
     * segments.
     */
    public static ChunkPlan loadPlan(String url) {
        List<String> lines = new ArrayList<>();
        try {
            // One request with a 15 s connect and 20 s read limit. Any exception, such as a
            // malformed url, a timeout or a status that makes getInputStream throw, makes the
            // method return null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed so that tags are matched at the start and indented lines
                    // still count.
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                // Runs after the reader is closed, whether reading succeeded or not.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }

        // The first non-blank line must be the header tag.
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            return null;
        }

        List<ChunkSource> chunks = new ArrayList<>();
        boolean variantNext = false;
        for (String line : lines) {
            // The tag means the next non-tag line is a variant address; the first such line ends
            // the scan.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (!line.startsWith("#")) {
                if (variantNext) {
                    // The variant's result is returned as it is, null included, and the remaining
                    // variants are not tried.
                    return loadPlan(resolveChunkUrl(line, url));
                }
                // In a media playlist every non-tag line is a segment, kept in order.
                chunks.add(new ChunkSource(line));
            }
        }
        // A playlist of tags only, with no segment lines, gives null.
        return chunks.isEmpty() ? null : new ChunkPlan(url, chunks);
    }

    /**
     * Resolves a segment or variant location against the playlist's address.
     */
    public static String resolveChunkUrl(String location, String planUrl) {
        try {
            // Relative locations are resolved by java.net.URL: "seg1.ts" against "a/b/index.m3u8"
            // on some host gives ".../a/b/seg1.ts", and an absolute location comes back unchanged.
            return new URL(new URL(planUrl), location).toString();
        } catch (Exception e) {
            // A malformed base or location falls back to the raw text.
            return location;
        }
    }
}
