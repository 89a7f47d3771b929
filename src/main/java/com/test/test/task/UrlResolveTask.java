/*
 * Turns a link seen by CustomWebView into a DownloadItem in one of three modes and, if the
 * registry accepts it, reports it to the web view. Mode 0 fetches the item through VideoApi. Mode
 * 1 builds an item from a video id for links that carry the mime and title keys but no duration
 * key. Mode 2 wraps the link as both title and save path. Interrupts are checked so that a
 * cancelled task does not report.
 */
package com.test.test.task;

import com.test.test.download.DownloadUtils;
import com.test.test.download.VideoApi;
import com.test.test.download.VideoListParser;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.VideoFormat;
import com.test.test.ui.CustomWebView;

public class UrlResolveTask extends WeakTask<CustomWebView> {

    private String url;
    private int mode;

    public UrlResolveTask(String embeddedContentTarget, CustomWebView webView, int resolutionMode) {
        super(webView);
        url = embeddedContentTarget;
        mode = resolutionMode;
    }

    @Override
    public void run() {
        try {
            DownloadItem video = null;
            switch (mode) {
                case 0:
                    // Skips the network fetch if the thread was already interrupted.
                    if (!Thread.currentThread().isInterrupted()) {
                        video = VideoApi.fetchItem(url, true);
                    }
                    break;
                case 1:
                    if(url.contains(DownloadUtils.getMimeKey()) && !url.contains(DownloadUtils.getDurationKey())  && url.contains(DownloadUtils.getTitleKey())){
                        String host = DownloadUtils.getHost(url);
                        // The mime key must also appear in the host, not only elsewhere in the
                        // link.
                        if(host == null || !host.contains(DownloadUtils.getMimeKey())){
                            return;
                        }
                        String videoId = VideoApi.fetchVideoId(url);
                        if(videoId != null){
                            video = new DownloadItem(null, url);
                            video.setSavePath(VideoListParser.buildSegmentPath(videoId));
                            video.setTitle(video.getSavePath());
                            // The deleted flag routes the item to DownloadStartTask's deleted
                            // branch, which fetches raw data using the title and enqueues the
                            // first parsed stream.
                            video.setDeleted(true);
                            // The file name is the video id with the mp4 extension.
                            video.setSourceUrl(videoId + "." +VideoFormat.mp4.getExtension());
                            if (!DownloadUtils.isDisabled()) {
                                video.setDisplayName(videoId);
                            }
                        }
                    }
                    break;
                case 2:
                    video = new DownloadItem();
                    video.setTitle(url);
                    video.setSavePath(url);
                    break;
            }

            // The registry is checked by the original link, while addItem still decides acceptance
            // on its own.
            if (video != null && !DownloadRegistry.getInstance().containsItem(url)) {
                if (DownloadRegistry.getInstance().addItem(null, video)) {
                    // Checked again after the work so that a task cancelled meanwhile does not
                    // report.
                    if (!Thread.currentThread().isInterrupted()) {
                        CustomWebView webView = getTarget();
                        if (webView != null) {
                            webView.setDetectedMedia(video);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
