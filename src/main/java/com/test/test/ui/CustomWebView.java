package com.test.test.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.test.test.MainActivity;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.download.DownloadUtils;
import com.test.test.download.SupportedSite;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.VideoFormat;
import com.test.test.task.UrlResolveTask;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

public class CustomWebView extends WebView {

    /**
     * Non-null only while a full-screen view from the page is shown; set in onShowCustomView and
     * cleared in onHideCustomView.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private CustomWebChromeClient chromeClient;
    /**
     * Held weakly so this view does not keep the activity alive; each helper that calls the
     * activity checks it first.
     */
    private WeakReference<MainActivity> activityRef;

    private static class CustomWebViewClient extends WebViewClient {
     private WeakReference<CustomWebView> webViewRef;

        CustomWebViewClient(CustomWebView webView) {
            this.webViewRef = new WeakReference<>(webView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            CustomWebView webView = webViewRef.get();

            if(webView == null) {
                return;
            }
            // Stopping here keeps refused URLs out of the address bar and away from the resolver.
            if (!webView.isLoadableUrl(url)) {
                view.stopLoading();
                return;
            }

            // Passes false to MainActivity.updateDownloadList on every page start.
            webView.setProgressVisible(false);

            if (webView.isAddressBarVisible()) {
                webView.setTextAddressBar(url);
            }

            // A page URL that contains the MIME key but not the duration key is resolved in mode
            // 1; a URL holding both keys is skipped.
            if (url.contains(DownloadUtils.getMimeKey())
                    && !url.contains(DownloadUtils.getDurationKey())) {
                webView.runInBackground(new UrlResolveTask(url, webView, 1));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // From Lollipop the request comes as an object; both overloads share the String
            // handling below.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return (url.equalsIgnoreCase("about:blank")
                    || url.startsWith("market://")
                    || url.startsWith("data")
            );
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            CustomWebView webView = webViewRef.get();

            if(webView == null) {
                return super.shouldInterceptRequest(view, url);
            }

            // For a listed site whose host lacks the duration key, the request is answered with
            // the bundled yt.html asset instead of the network response; if that fails, the
            // exception is dropped and the checks below still run.
            if (SupportedSite.containsSiteName(url)) {
                try {
                    Uri parsedURI = Uri.parse(url);
                    if (parsedURI != null && parsedURI.getHost() != null && !parsedURI.getHost().contains(DownloadUtils.getDurationKey())) {
                        return new WebResourceResponse("text/html", "UTF-8", webView.getContext().getAssets().open("yt.html"));
                    }
                } catch (Throwable ignore) {}
            }

            // Store links, data URLs and play.google.com requests get an empty text response, so
            // nothing is fetched for them.
            if (url.startsWith("market://") || url.startsWith("data") || url.contains("play.google.com")) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
            }

            // Video-looking or keyword URLs are resolved once, because URLs already in
            // DownloadRegistry are skipped; the work is queued rather than run inside this request
            // callback.
            if ((VideoFormat.isVideoFile(url) || DownloadUtils.containsAnyTerm(url))
                    && !DownloadRegistry.getInstance().containsItem(url)) {
                webView.runInBackground(new UrlResolveTask(url, webView, 0));
            }

            // After detection the request proceeds with the WebView's default handling.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    public CustomWebView(MainActivity context, FrameLayout container, FrameLayout customVideoContainer) {
        super(context);
        this.activityRef = new WeakReference<>(context);
        this.customViewContainer = customVideoContainer;
        setupSettings();
    }

    /**
     * Turns on JavaScript, DOM storage, pinch zoom without on-screen buttons and media playback
     * without a user gesture. It then installs the chrome, page and download clients, each given
     * this view through its constructor.
     */
    private void setupSettings() {

        WebSettings s = getSettings();
        s.setBuiltInZoomControls(true);
        setDisplayZoomControlsEnabled(s, false);
        setMediaGestureRequired(s);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(false);
        }

        // A scale of 0 leaves the initial zoom to the WebView's default.
        setInitialScale(0);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        chromeClient = new CustomWebChromeClient(this);
        setWebChromeClient(chromeClient);

        setWebViewClient(new CustomWebViewClient(this));

        s.setDomStorageEnabled(true);

        setDownloadListener(new FileDownloadListener(this));
    }

    private boolean isLoadableUrl(String url) {
        return url != null
                && !"about:blank".equals(url)
                && !"about:".equals(url)
                && !url.startsWith("market://");
    }

    /**
     * The version check keeps the call off API levels that lack it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setDisplayZoomControlsEnabled(WebSettings s, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            s.setDisplayZoomControls(enabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setMediaGestureRequired(WebSettings s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * Does nothing once the activity has been collected.
     */
    public void setProgressVisible(boolean visible) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.updateDownloadList(visible);
        }
    }

    /**
     * Passes a detected item to MainActivity.onVideoDetected while the activity is still alive.
     */
    public void setDetectedMedia(DownloadItem item) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.onVideoDetected(item);
        }
    }

    private static class CustomWebChromeClient extends WebChromeClient {
        WeakReference<CustomWebView> webViewRef;
        /**
         * The page's callback for the current full-screen view, told when that view is hidden.
         */
        WeakReference<WebChromeClient.CustomViewCallback> callbackRef;

        CustomWebChromeClient(CustomWebView webView) {
            this.webViewRef = new WeakReference<>(webView);
        }

        /**
         * Reverses onShowCustomView: it removes and forgets the full-screen view, hides its
         * container, notifies the page through the saved callback and shows the web view again.
         * With no full-screen view set it does nothing, so repeated calls have no effect.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            CustomWebView webView = webViewRef.get();
            if(webView == null) {
                return;
            }

            if (webView.customView != null) {
                try {
                    webView.customView.setVisibility(GONE);
                    webView.customViewContainer.removeView(webView.customView);
                    webView.customView = null;
                    webView.customViewContainer.setVisibility(GONE);

                    WebChromeClient.CustomViewCallback cb = callbackRef.get();

                    if(cb != null) {
                        cb.onCustomViewHidden();
                    }

                    webView.setVisibility(VISIBLE);

                } catch (Throwable ignore) {}
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            CustomWebView webView = webViewRef.get();

            if(webView == null) {
                return;
            }

            // Values 0 to 99 keep the bar visible and 100 hides it; for example 45 becomes
            // updateProgress(45, VISIBLE).
            if (newProgress == 0) {
                webView.updateProgress(0, View.VISIBLE);
            } else if (newProgress == 100) {
                webView.updateProgress(100, View.GONE);
            } else {
                webView.updateProgress(newProgress, View.VISIBLE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            super.onShowCustomView(view, callback);

            CustomWebView webView = webViewRef.get();
            if(webView == null) {
                return;
            }

            //Hide the webview intead of the hosting view of webview.
            webView.setVisibility(GONE);
            // A second full-screen request while one is showing is refused at once through its own
            // callback.
            if (webView.isShowingCustomView()) {
                callback.onCustomViewHidden();
                return;
            }

            // Storing the view makes isShowingCustomView true until onHideCustomView clears it.
            webView.customViewContainer.addView(view);
            webView.customView = view;

            callbackRef = null;
            callbackRef = new WeakReference<>(callback);

            webView.customViewContainer.setVisibility(VISIBLE);
        }
    }

    public boolean isShowingCustomView() {
        return customView != null;
    }

    /**
     * All three detection paths submit their UrlResolveTask through here.
     */
    public void runInBackground(Runnable runnable) {
        TaskExecutor.getInstance().execute(runnable);
    }

    public void updateProgress(int progress, int visibility) {

        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.updateProgress(progress, visibility);
        }
    }

    /**
     * URLs that isLoadableUrl rejects, including null, are dropped without notice.
     */
    @Override
    public void loadUrl(String url) {

        if (isLoadableUrl(url)) {
            super.loadUrl(url);
        }
    }

    /**
     * Returns false once the activity is gone, so the address bar is then never updated.
     */
    public boolean isAddressBarVisible() {

        MainActivity activity = activityRef.get();
        if(activity != null) {
            return activity.isUrlDisplayed();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs the same teardown as when the page itself leaves full screen.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    public void setTextAddressBar(String url) {
        MainActivity activity = activityRef.get();
        if(activity != null) {
            activity.setSearchText(url);
        }
    }

    private static class FileDownloadListener implements DownloadListener {

        private WeakReference<CustomWebView> webViewRef;
        FileDownloadListener(CustomWebView view) {this.webViewRef = new WeakReference<>(view);}

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

            // Only URLs that DownloadUtils.isHttpUrl accepts and whose MIME type maps to a
            // VideoFormat are resolved, in mode 2; this listener downloads nothing itself.
            if (mimeType != null && DownloadUtils.isHttpUrl(url) && VideoFormat.fromName(mimeType) != null) {
                CustomWebView webView = webViewRef.get();
                if(webView != null) {
                    webView.runInBackground(new UrlResolveTask(url, webView, 2));
                }
            }
        }
    }
}
