/*
 * Blocking HTTP helpers built on one shared connection setup: open sets timeouts and redirects,
 * readBody collects the answer as text, and each public call opens a connection, checks the
 * status, reads what it needs and always disconnects. fetchItem and fetchResponse share
 * parseResponse, which keeps only request.files of a JSON configuration. All of them wait on the
 * network, so none may run on the main thread.
 */
package com.test.test.download;

import com.test.test.download.model.DownloadItem;
import com.test.test.helper.vo.v.Files;
import com.test.test.helper.vo.v.Hls;
import com.test.test.helper.vo.v.Progressive;
import com.test.test.helper.vo.v.Request;
import com.test.test.helper.vo.v.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server about the addresses a page uses. Every call returns null when the address does
 * not answer or its answer is not what was asked for.
 */
public class VideoApi {

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 seconds to connect and 20 seconds between reads before an exception, which
        // every caller turns into null.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return output.toString("UTF-8");
        }
    }

    /**
     * A video or HLS answer becomes an item with its size (in fileName) and type; with
     * acceptConfig, a player configuration that lists progressive streams becomes a favorite item
     * whose streams are read when it is downloaded.
     */
    public static DownloadItem fetchItem(String url, boolean acceptConfig) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            String type = connection.getContentType();
            // Asking for the content type sends the request; a status of 400 or above, or a
            // missing type, gives null.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST || type == null) {
                return null;
            }
            DownloadItem item = new DownloadItem();
            item.setTitle(url);
            item.setSavePath(url);
            item.setMimeType(type);
            String lowerType = type.toLowerCase();
            // "video/mp4" matches on its prefix and "application/vnd.apple.mpegurl" through its
            // mpegurl part.
            if (lowerType.startsWith("video") || lowerType.contains("mpegurl")) {
                long length = connection.getContentLengthLong();
                // An unknown length reads as -1 and leaves fileName unset; a 1048576-byte answer
                // stores "1048576".
                if (length > 0) {
                    item.setFileName(String.valueOf(length));
                }
                item.setDescription(type);
                return item;
            }
            // A JSON body is read only with acceptConfig; any other type falls through to null.
            if (acceptConfig && lowerType.contains("json")) {
                Response response = parseResponse(readBody(connection));
                // A configuration without request, files or at least one progressive stream gives
                // null.
                if (response.getRequest() != null && response.getRequest().getFiles() != null
                        && !DownloadUtils.isEmptyCollection(response.getRequest().getFiles().getProgressive())) {
                    item.setFavorite(true);
                    return item;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    public static DownloadItem fetchItemFromUri(String uri) {
        return fetchItem(uri, false);
    }

    /**
     * Opens the page, following redirects, and returns the video id: the path segment after the
     * title key in the address reached.
     */
    public static String fetchVideoId(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            String path = connection.getURL().getPath();
            // For a reached path "/a/<key>/42/x" the marker is found and the id is "42".
            String marker = "/" + DownloadUtils.getTitleKey() + "/";
            int start = path.indexOf(marker);
            if (start < 0) {
                return null;
            }
            String id = path.substring(start + marker.length()).split("/")[0];
            // A marker at the very end of the path leaves an empty id, which comes back as null.
            return DownloadUtils.isBlank(id) ? null : id;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body of the answer as text.
     */
    public static String fetchRaw(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            return readBody(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The player configuration at url: request.files with its progressive streams and HLS entry.
     */
    public static Response fetchResponse(String url) {
        try {
            String body = fetchRaw(url);
            // Invalid JSON throws inside parseResponse and comes back as null.
            return body == null ? null : parseResponse(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static Response parseResponse(String body) throws Exception {
        Response response = new Response();
        // A missing request or files leaves the Response with a null request, which callers check
        // for.
        JSONObject request = new JSONObject(body).optJSONObject("request");
        JSONObject files = request == null ? null : request.optJSONObject("files");
        if (files != null) {
            Files parsedFiles = new Files();
            JSONArray streams = files.optJSONArray("progressive");
            if (streams != null) {
                List<Progressive> progressive = new ArrayList<>();
                for (int i = 0; i < streams.length(); i++) {
                    // An entry that is not a JSON object throws and ends the whole parse.
                    JSONObject stream = streams.getJSONObject(i);
                    Progressive parsed = new Progressive();
                    // optString with a null default keeps absent fields null instead of empty
                    // text.
                    parsed.setHeight(stream.optString("height", null));
                    parsed.setMime(stream.optString("mime", null));
                    parsed.setUrl(stream.optString("url", null));
                    progressive.add(parsed);
                }
                parsedFiles.setProgressive(progressive);
            }
            JSONObject hls = files.optJSONObject("hls");
            if (hls != null) {
                Hls parsedHls = new Hls();
                parsedHls.setUrl(hls.optString("url", null));
                parsedFiles.setHls(parsedHls);
            }
            Request parsedRequest = new Request();
            parsedRequest.setFiles(parsedFiles);
            response.setRequest(parsedRequest);
        }
        return response;
    }
}
