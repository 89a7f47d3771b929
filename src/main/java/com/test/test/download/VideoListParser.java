/*
 * Turns a JSON stream listing into a ranked list of DownloadItem children of a given parent, and
 * builds a segment path from a video id. parseStreams reads a qualities object whose keys map to
 * arrays of entries with type and URL fields, sorts each entry into an m3u8 or mp4 bucket, and
 * returns one bucket sorted by a rank stored in each item's progress. The JSON field names all
 * come from LocalizedLabels. Any failure during parsing yields null rather than a partial list.
 */
package com.test.test.download;

import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.LocalizedLabels;
import com.test.test.download.model.VideoFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListParser {

    public static List<DownloadItem> parseStreams(String html, DownloadItem item) {
        // Starts at 100 and rises once per entry, so sortOrder records the parse order.
        int orderIndex = 100;
        Map<String, List<DownloadItem>> list = new HashMap<>();
        if(html == null){
            return null;
        }
        try {
            list.put(VideoFormat.m3u8.getExtension(), new ArrayList<>(10));
            list.put(VideoFormat.mp4.getExtension(), new ArrayList<>(10));
            // A cheap substring test done before any JSON parsing; a response without the
            // qualities label returns null.
            if(!html.contains(LocalizedLabels.getInstance().getQualitiesLabel())) {
                return null;
            }

            JSONObject parsed = new JSONObject(html);
            JSONObject streamJson = parsed.getJSONObject(LocalizedLabels.getInstance().getQualitiesLabel());
            Iterator<String> streamKeys = streamJson.keys();
            List<DownloadItem> itemList = null;
            if(streamKeys == null){
                return null;
            }

            while (streamKeys.hasNext()) {

                String key = streamKeys.next();
                if(DownloadUtils.isBlank(key)){
                    continue;
                }

                // A key whose value is not an array throws here and aborts the whole parse, which
                // returns null.
                JSONArray childJsonArray = streamJson.getJSONArray(key);

                for (int i = 0; i < childJsonArray.length(); i++) {
                    JSONObject childJson = childJsonArray.getJSONObject(i);
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setSortOrder(orderIndex++);
                    downloadItem.setParent(item);
                    String type = childJson.getString(LocalizedLabels.getInstance().getTypeLabel());
                    String url = childJson.getString(LocalizedLabels.getInstance().getUrlLabel());

                    downloadItem.setSavePath(url);
                    downloadItem.setTitle(url);
                    if(key != null && !key.contains(LocalizedLabels.getInstance().getAutoLabel())) {
                        downloadItem.setDescription(key);
                        // A key without the auto label must be numeric, or valueOf throws and the
                        // whole parse returns null. Hundreds pick the rank: "720" gives 7 and rank
                        // 2, "360" gives 3 and rank 1, "1080" gives 10 and the default rank 10.
                        // Auto keys keep whatever progress a new DownloadItem starts with.
                        downloadItem.setIndex(Integer.valueOf(key));
                        switch (downloadItem.getIndex() / 100) {
                            default:
                                downloadItem.setProgress(10);
                                break;
                            case 1:
                                downloadItem.setProgress(4);
                                break;
                            case 2:
                                downloadItem.setProgress(3);
                                break;
                            case 3:
                                downloadItem.setProgress(1);
                                break;
                            case 4:
                                downloadItem.setProgress(4);
                                break;
                            case 7:
                                downloadItem.setProgress(2);
                                break;
                        }
                    }

                    // A type containing "video" always goes to mp4. Otherwise the URL decides,
                    // with m3u8 checked first, and entries matching neither are dropped.
                    if (type != null && type.contains("video")) {
                        itemList = list.get(VideoFormat.mp4.getExtension());
                        itemList.add(downloadItem);
                    }else if(url.contains(VideoFormat.m3u8.getExtension())){
                        itemList = list.get(VideoFormat.m3u8.getExtension());
                        itemList.add(downloadItem);
                    }else if (url.contains(VideoFormat.mp4.getExtension())) {
                        itemList = list.get(VideoFormat.mp4.getExtension());
                        itemList.add(downloadItem);
                    }
                }
            }

            // Only one bucket is returned: m3u8 whenever it has items, mp4 only otherwise, and
            // null when both are empty.
            if(list.get(VideoFormat.m3u8.getExtension()).isEmpty()) {
                if(list.get(VideoFormat.mp4.getExtension()).isEmpty()) {
                    return null;
                }
                itemList = new ArrayList<>(list.get(VideoFormat.mp4.getExtension()));
            }else{
                itemList = new ArrayList<>(list.get(VideoFormat.m3u8.getExtension()));
            }
            try {
                list.clear();
                if(!itemList.isEmpty()) {
                    // Ascending rank puts "360" (1) before "720" (2) before "240" (3);
                    // Collections.sort is stable, so ties keep JSON order.
                    Collections.sort(itemList, new Comparator<DownloadItem>() {
                        @Override
                        public int compare(DownloadItem itemA, DownloadItem itemB) {
                            return (itemA.getProgress().compareTo(itemB.getProgress()));
                        }
                    });
                }
            } catch (Throwable e) {
                // a failed sort still yields the collected items
                return itemList;
            }

            return itemList;
        } catch (Throwable e){
            // Silent fail
        }

        return null;
    }

    /**
     * The result is label141 + videoId + label151 + videoId + label152, with videoId
     * appearing twice.
     */
    public static String buildSegmentPath(String videoId){
        StringBuilder builder = new StringBuilder();

        // A null videoId is appended as the text "null".
        builder.append(LocalizedLabels.getInstance().getLabel141()).append(videoId)
                .append(LocalizedLabels.getInstance().getLabel151()).append(videoId)
                .append(LocalizedLabels.getInstance().getLabel152());

        return builder.toString();
    }
}
