/*
 * Known video container extensions, with helpers that guess a format from a file name and decide
 * whether a URL points straight at a video file. Each constant's extension, not its name, drives
 * every match, so Threegp matches 3gp, and toString turns it into a video/ MIME string.
 * isVideoFile builds a cached list of extensions on first use and checks it alongside a scan of
 * the constants.
 */
package com.test.test.download.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.test.test.download.DownloadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum VideoFormat {
    Threegp("3gp"),
    avi("avi"),
    asf("asf"),
    divx("divx"),
    f4v("f4v"),
    flv("flv"),
    m2v("m2v"),
    m4v("m4v"),
    m3u8("m3u8"),
    m3u("m3u"),
    mkv("mkv"),
    mp4("mp4"),
    mpeg("mpeg"),
    mpg("mpg"),
    mov("mov"),
    ogg("ogg"),
    rmvb("rmvb"),
    rm("rm"),
    vob("vob"),
    webm("webm"),
    wmv("wmv"),
    wtv("wtv");

    private final String extension;
    /**
     * Filled lazily by loadExtensions in declaration order and kept for the life of the class.
     */
    private static List<String> extensions;

    VideoFormat(String extension) {
        this.extension = extension;
    }

    /**
     * Returns the format whose extension ends name after a dot; otherwise the first format in
     * declaration order whose extension appears anywhere in name, case-sensitive. For example,
     * movie.wmv gives wmv, and moviewmv gives mov.
     */
    public static VideoFormat fromName(String name) {
        VideoFormat result = null;

        if (!DownloadUtils.isBlank(name)) {
            for (VideoFormat value : VideoFormat.values()) {
                if (name.endsWith("." + value.getExtension())) {
                    return value;
                }
                if (result == null && name.contains(value.getExtension())) {
                    result = value;
                }
            }
        }

        return result;
    }

    // This is used to initialize the extensions list
    private static void loadExtensions() {
        if (extensions == null) {
            extensions = new ArrayList<>();

            for (VideoFormat value : VideoFormat.values()) {
                extensions.add(value.getExtension());
            }
        }
    }

    // Check whether a URL is a direct video link
    public static boolean isVideoFile(String url) {
        loadExtensions();
        boolean result = false;

        if (url != null) {
            // MimeTypeMap returns an empty string when the URL's file name has no dot extension,
            // which sends control to the path-segment check below.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);

            if (!DownloadUtils.isBlank(ext)) {
                // Lowercasing lets MP4 in a URL match the lowercase extension mp4.
                String _ext = ext.toLowerCase(Locale.US);

                for (VideoFormat value : VideoFormat.values()) {
                    if (_ext.equalsIgnoreCase(value.getExtension())) {
                        result = true;
                        break;
                    }
                }

                if (extensions.contains(_ext))
                    result = true;
            } else {
                Uri parsed_url = Uri.parse(url);

                // Without a host, such as a bare relative path, the answer is false.
                if (parsed_url == null || parsed_url.getHost() == null)
                    return result;

                String last_segment = parsed_url.getLastPathSegment();
                if (last_segment != null) {
                    for (VideoFormat value : VideoFormat.values()) {
                        // Unlike the extension branch, this needs no dot and is case-sensitive:
                        // /watch/clipmp4 matches mp4, but /watch/clipMP4 does not.
                        if (last_segment.endsWith(value.getExtension())) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        // Threegp becomes video/3gp, mkv becomes video/mkv.
        return "video/" + getExtension();
    }
}
