/*
 * Runs the app's browser screen: it loads pages in a custom WebView, turns typed text into a URL
 * or a video search, collects the videos reported for the current page and offers them for
 * download in a bottom sheet. onCreate builds the views, creates the main-looper handler and the
 * WebView, and loads the home page. One second later, a posted runnable starts the background
 * services and builds the bookmark drawer. Video reports reach onVideoDetected and are held in
 * DownloadRegistry; the float button opens the sheet, whose adapter is reloaded from that
 * registry. Bookmark edits run on TaskExecutor, and their results come back to the UI thread
 * through postBookmarkResult and onCursorLoaded, which both post to the handler.
 */
package com.test.test;

import a.b.d.g0;
import a.b.d.i0;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.snowwhiteapps.downloader.R;
import com.test.test.bookmarks.BookmarkChangeType;
import com.test.test.bookmarks.BookmarkCursorAdapter;
import com.test.test.database.DatabaseHelper;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.DownloadRecord;
import com.test.test.download.model.DownloadRegistry;
import com.test.test.download.model.LocalizedLabels;
import com.test.test.download.model.StoragePaths;
import com.test.test.cache.DownloadEnvironment;
import com.test.test.download.thread.TaskExecutor;
import com.test.test.task.ClipboardCheckTask;
import com.test.test.task.DatabaseUpdateTask;
import com.test.test.task.DownloadLookupTask;
import com.test.test.task.DownloadStartTask;
import com.test.test.task.ExecutorTask;
import com.test.test.task.InternalDownloadTask;
import com.test.test.ui.CustomWebView;
import com.test.test.download.DownloadUtils;
import com.test.test.download.SupportedSite;
import com.test.test.ironsource.InterstitialAdManager;
import com.test.test.videolist.DetectedVideoAdapter;

/**
 * Acts as the click listener for the float button and for the clear and refresh controls next to
 * the search box; onClick dispatches on the view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Address bar. After a load it holds either the normalized page URL or the generated search
     * URL.
     */
    private EditText searchBox = null;
    /**
     * True while the search box shows the loaded address rather than the user's own typing. It is
     * set on loads and back navigation, and cleared when the box gains focus or is emptied.
     */
    private boolean urlDisplayed = true;

    /**
     * Bundle key used from API 24 on, where only the current URL is saved instead of the full
     * WebView state.
     */
    private static final String LOCATION_KEY = "Location";

    /**
     * Created on first use by getPreferences and reused after that.
     */
    private SharedPreferences preferences = null;

    /**
     * Reports tab index 0 to the base activity.
     */
    @Override
    public int getTabIndex() {
        return 0;
    }

    /**
     * ============ 初始化 ====================
     */
    private void initAds() {
        // 初始化广告
        if (DownloadUtils.isAdsEnabled()) {
            g0.a(this, "YOUR_APP_KEY", g0.a_2.INTERSTITIAL);
            g0.e(InterstitialAdManager.getInstance());

            i0 agent = i0.p();
            agent.Q();
        }
    }

    /**
     * Called from the runnable that onCreate posts with a one-second delay. Until it runs, the
     * clipboard fields stay null, so a scheduleClipboardCheck from an early onResume does nothing.
     */
    private void initBackgroundServices() {
        // The database work runs on TaskExecutor so it stays off the UI thread. Any Throwable is
        // swallowed, so a failure here leaves download state unchanged and shows no error.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // In external download mode only the stored download status is synced.
                    // Otherwise the local download environment is checked.
                    if (DownloadUtils.isExternalDownloadMode()) {
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
                        if (databaseHelper != null) {
                            databaseHelper.syncDownloadStatus();
                        }
                    } else {
                        DatabaseHelper.getInstance(getApplicationContext());
                        DownloadEnvironment environment = DownloadEnvironment.getInstance(getApplicationContext());
                        // Cached entries are paused and entries with missing files are removed
                        // only when the manager has no task. This keeps downloads that are still
                        // running from being touched.
                        if (!environment.getManager().hasTasks()) {
                            environment.getCache().pauseAll();
                            environment.getCache().removeMissingFiles();
                        }
                    }
                } catch (Throwable th) {
                }
            }
        });

        // The clipboard check exists only below API 19. scheduleClipboardCheck and
        // cancelClipboardCheck do nothing until this has run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            clipboardCheck = new ClipboardCheckTask(this);
            clipboardCheckTask = new ExecutorTask(clipboardCheck);
        }
    }

    /**
     * setNotifyOnChange(true) makes each add, remove, clear and addAll in updateDownloadAdapter
     * refresh the list by itself. Only type 4 needs an explicit notify.
     */
    private void initDetectedVideoAdapter() {
        this.detectedVideoAdapter = new DetectedVideoAdapter(this, R.layout.detected_video_layout, null);
        this.detectedVideoAdapter.setNotifyOnChange(true);
    }

    /**
     * Created once in initWebView and destroyed in onDestroy. Most navigation methods return early
     * or are guarded while it is null.
     */
    private CustomWebView webView;
    private FrameLayout webViewContainer;

    /**
     * The views are looked up and the listeners attached only when webView is still null. The
     * WebView is then added to the placeholder container.
     */
    private void initWebView(final Bundle bundle) {
        if (webView == null) {
            webViewContainer = findViewById(R.id.webViewPlaceholder);
            floatButton = findViewById(R.id.buttonFloat);
            floatButton.setOnClickListener(this);

            searchBox = findViewById(R.id.searchbox);
            // On focus, the clear button replaces the refresh button. On losing focus, an empty
            // box is refilled with the page URL and the caret moves to the start so the beginning
            // of the address is visible.
            searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        findViewById(R.id.deleteURL).setVisibility(View.VISIBLE);
                        findViewById(R.id.refreshUrl).setVisibility(View.GONE);
                        urlDisplayed = false;
                    } else {
                        findViewById(R.id.deleteURL).setVisibility(View.GONE);
                        findViewById(R.id.refreshUrl).setVisibility(View.VISIBLE);
                        if (DownloadUtils.isBlank(searchBox.getText().toString())) {
                            searchBox.setText(webView.getUrl());
                        }
                        searchBox.setSelection(0);
                        // initialLoad stays true until the first onClick. Before any click, losing
                        // focus leaves urlDisplayed false.
                        if (!initialLoad) {
                            urlDisplayed = true;
                        }
                    }
                }
            });
            // Only ACTION_DOWN of Enter loads the typed text and consumes the event. Every other
            // key, including the matching ACTION_UP, passes through.
            searchBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    final int action = event.getAction();
                    if ((action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        final String url = ((EditText) v).getText().toString();
                        loadUrlInternal(url, true);
                        // Clearing focus triggers the focus listener above, which swaps the
                        // buttons back and resets the caret.
                        searchBox.clearFocus();
                        return true;
                    }
                    return false;
                }
            });

            findViewById(R.id.deleteURL).setOnClickListener(this);
            findViewById(R.id.refreshUrl).setOnClickListener(this);

            // The WebView receives the placeholder and a separate video container view in its
            // constructor.
            webView = new CustomWebView(this, webViewContainer, findViewById(R.id.webVideoViewContainer));

        }
        webViewContainer.addView(webView);
    }

    /**
     * Created in onCreate. It runs once after the drawer adapter is set, and again after every
     * successful bookmark change so the drawer reloads.
     */
    private DownloadLookupTask bookmarkLoadTask;
    /**
     * Main-looper handler created in onCreate. The post, schedule and cancel methods depend on it,
     * so they must not be called before onCreate.
     */
    private Handler handler;

    /**
     * Shared entry point for background work. Every runnable goes through the single TaskExecutor
     * instance.
     */
    public void runInBackground(Runnable runnable) {
        TaskExecutor.getInstance().execute(runnable);
    }

    private ExecutorTask clipboardCheckTask;
    private ClipboardCheckTask clipboardCheck;

    /**
     * Posts the clipboard check after 4000 ms on the main-looper handler. It is only effective
     * below API 19 and after initBackgroundServices has run.
     */
    public void scheduleClipboardCheck() {
        // Both guards are needed: the task exists only below API 19, and only after
        // initBackgroundServices has run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && clipboardCheckTask != null) {
            handler.postDelayed(clipboardCheckTask, 4000L);
        }
    }

    /**
     * Removes a pending post of the clipboard check. It has the same guards as
     * scheduleClipboardCheck and is called from onPause.
     */
    public void cancelClipboardCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && clipboardCheckTask != null) {
            handler.removeCallbacks(clipboardCheckTask);
        }
    }

    /**
     * ============ 底部下载列表 ====================
     */

    private boolean isBottomSheetShowing() {
        // False before showBottomSheet has built the first dialog.
        return bottomSheet != null && bottomSheet.isShowing();
    }

    private DetectedVideoAdapter detectedVideoAdapter;

    /**
     * Called on every navigation. From API 19 the registry is emptied; below that its entries are
     * moved to the removed set instead. Either way the float button goes back to its inactive
     * tint.
     */
    public void updateDownloadList(boolean clearHistory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DownloadRegistry.getInstance().clearAll();
        } else {
            DownloadRegistry.getInstance().moveAllToRemoved();
        }
        setFloatButtonActive(false);
    }

    // type: 1 添加, 2 移除, 3 清空, 4 刷新, 5 重新载入全部
    public synchronized void updateDownloadAdapter(final DownloadItem info, final int type) {
        switch (type) {
            case 1:
                if (info != null) {
                    detectedVideoAdapter.add(info);
                }
                break;
            case 2:
                if (info != null) {
                    detectedVideoAdapter.remove(info);
                }
                break;
            case 3:
                this.detectedVideoAdapter.clear();
                break;
            case 4:
                this.detectedVideoAdapter.notifyDataSetChanged();
                break;
            case 5:
                this.detectedVideoAdapter.clear();
                this.detectedVideoAdapter.addAll(DownloadRegistry.getInstance().getItems());
                break;
        }
    }

    /**
     * The builder is configured once and kept, but create() makes a new dialog on each call, so
     * bottomSheet always points at the latest one. The sheet is not cancelable; only its back
     * handler and footer close button dismiss it, and both clear the download list first.
     */
    private synchronized void showBottomSheet() {
        if (bottomSheetBuilder == null) {
            bottomSheetBuilder = DialogPlus.newDialog(this);
            bottomSheetBuilder.setContentHolder(dialogListener);
            bottomSheetBuilder.setCancelable(false);
            bottomSheetBuilder.setFooter(R.layout.dialog_footer);
            bottomSheetBuilder.setHeader(R.layout.dialog_header);
            bottomSheetBuilder.setGravity(Gravity.BOTTOM);
            bottomSheetBuilder.setAdapter(detectedVideoAdapter);
            bottomSheetBuilder.setOnClickListener(footerCloseListener);
            bottomSheetBuilder.setOnBackPressListener(new OnBackPressListener() {
                @Override
                public void onBackPressed(DialogPlus dialog) {
                    updateDownloadList(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

        }

        // The adapter is reloaded from the registry only when the registry is non-empty. If it is
        // empty, whatever rows the adapter already holds stay as they are.
        final int size = DownloadRegistry.getInstance().getSize();
        if (size > 0) {
            updateDownloadAdapter(null, 5);
        }

        bottomSheet = bottomSheetBuilder.create();

        // On API 29 and up the header shows whether the "videoprivacy" preference is on. The same
        // flag is passed to InternalDownloadTask when a download starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bottomSheet.getHeaderView().findViewById(R.id.downlaodDirectory).setVisibility(View.VISIBLE);
            ((TextView) bottomSheet.getHeaderView().findViewById(R.id.downlaodDirectory)).setText(String.format(getString(R.string.video_privacy_setting_status), getPreferences().getBoolean("videoprivacy", false) ? "ON" : "OFF"));
        }

        bottomSheet.show();
    }

    /**
     * The focused view's window token is used when there is one; otherwise the search box's token
     * is used. After hiding the keyboard it also shows the bottom navigation again, and any
     * failure is swallowed.
     */
    private void hideKeyboard() {
        try {
            final View view = getCurrentFocus();
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            IBinder windowToken;
            if (view != null) {
                windowToken = view.getWindowToken();
            } else {
                windowToken = searchBox.getWindowToken();
            }

            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
            showBottomNavigation();
        } catch (Throwable th) {
        }
    }

    /**
     * ============ 加载页面进度条 ====================
     */
    private ProgressBar progressBar;

    /**
     * Does nothing until onCreate has found the progress bar.
     */
    public void updateProgress(int progress, int visibility) {
        if (this.progressBar != null) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(visibility);
        }
    }

    /**
     *  ============ 功能性 ====================
     */

    private String defaultUserAgent;

    /**
     * Below API 19 the agent is never changed. A URL containing one specific site name gets a
     * fixed mobile agent string; any other URL gets the stored default back. Each setter runs only
     * when the value differs from the current one.
     */
    private void updateUserAgent(WebView webView, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (url.contains("facebook")) {
            String ua = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
            if (!ua.equals(webView.getSettings().getUserAgentString())) {
                webView.getSettings().setUserAgentString(ua);
            }
        } else if (defaultUserAgent != null && !defaultUserAgent.equals(webView.getSettings().getUserAgentString())) {
            webView.getSettings().setUserAgentString(defaultUserAgent);
        } else if (defaultUserAgent == null) {
            defaultUserAgent = WebSettings.getDefaultUserAgent(this);
            if (defaultUserAgent != null && !defaultUserAgent.equals(webView.getSettings().getUserAgentString())) {
                webView.getSettings().setUserAgentString(defaultUserAgent);
            }
        }
    }

    /**
     *  ============ 快速下载帮助 ====================
     */
    private FloatingActionButton floatButton = null;
    /**
     * Cleared by the first onClick. Until then the search box focus listener does not mark the URL
     * as displayed.
     */
    private boolean initialLoad = true;

    /**
     * Does nothing before initWebView has found the button. The active tint means videos are
     * waiting; the other tint means the list is empty.
     */
    private void setFloatButtonActive(boolean active) {
        if (floatButton == null) {
            return;
        }
        if (active) {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF5722")));
        } else {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D3D3D3")));
        }
    }

    /**
     * Null or blank URLs are ignored, so a missing homepage preference or saved location loads
     * nothing.
     */
    public void openUrl(String url) {
        if (!DownloadUtils.isBlank(url)) {
            loadUrlInternal(url, false);
        }
    }

    /**
     * When the registry count is zero or less, any open sheet is dismissed and the float button is
     * reset. Called from onResume and after a row is removed.
     */
    private void closeBottomSheetIfEmpty() {
        if (DownloadRegistry.getInstance().getCount() <= 0) {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            setFloatButtonActive(false);
        }
    }

    /**
     * May be called from any thread, so the UI work is posted with runOnUiThread. When the sheet
     * is closed the item is not added to the adapter; showBottomSheet reloads the rows from
     * DownloadRegistry when it next opens.
     */
    public void onVideoDetected(final DownloadItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item != null) {
                    if (isBottomSheetShowing()) {
                        updateDownloadAdapter(item, 1);
                    } else {
                        setFloatButtonActive(true);
                    }
                }
            }
        });
    }

    public String normalizeUrl(String url) {
        if (url != null) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            if (url.contains("tune.pk") && url.startsWith("http")) {
                url = url.replaceFirst("http", "https");
            }
        }
        return url;
    }

    /**
     * Acts only while the sheet is open. If the registry still has entries only the row is
     * removed; otherwise the sheet is dismissed.
     */
    public void onDownloadRemoved(DownloadItem downloadInfo) {
        if (isBottomSheetShowing()) {
            if (DownloadRegistry.getInstance().getSize() > 0) {
                updateDownloadAdapter(downloadInfo, 2);
            } else if (isBottomSheetShowing()) {
                bottomSheet.dismiss();
            }
        }
    }

    /**
     * Returns early for a null URL or before the WebView exists. The user agent is set before any
     * load so the first request already uses it.
     */
    public void loadUrlInternal(String url, final boolean keyboardActivity) {
        if (url == null || webView == null) {
            return;
        }
        updateUserAgent(webView, url);

        // A URL naming one particular site, but not in its "-"-prefixed exclusion form, and also
        // listed by SupportedSite, only shows a message and is not loaded. The generated search
        // URL names that site only in excluded form, so entering it again from the box passes this
        // check.
        if (url.contains("youtube") && !url.contains("-youtube") && SupportedSite.containsSiteName(url)) {
            final AlertDialog.Builder youtube_message = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            youtube_message.setMessage(getResources().getString(R.string.youtubemessage)).setCancelable(false).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface alertdialog, int which) {
                    alertdialog.cancel();
                }
            });
            AlertDialog alertDialog = youtube_message.create();
            alertDialog.show();
        } else {
            String normalizeUrl = normalizeUrl(url);
            final String originalUrl = webView.getUrl();
            // Reloading the page that is already open and navigating elsewhere both clear the
            // detected-video list.
            if (originalUrl != null && originalUrl.equals(normalizeUrl)) {
                updateDownloadList(true);
            } else {
                updateDownloadList(false);
            }
            if (!Patterns.WEB_URL.matcher(normalizeUrl).matches()) {
                urlDisplayed = true;
                String searchUrl = String.format("http://google.com/search?tbm=vid&q=%s -youtube -site:youtube.com", Uri.encode(url));
                webView.loadUrl(searchUrl);
                searchBox.setText(searchUrl);
            } else {
                urlDisplayed = true;
                searchBox.setText(normalizeUrl);
                webView.loadUrl(normalizeUrl);
            }
            hideKeyboard();
        }
    }

    /**
     * With an empty registry, the help dialog is shown until the user picks "do not show again";
     * after that a centered toast is shown instead. With entries in the registry, the sheet opens
     * and the button goes back to its inactive tint.
     */
    public void floatButtonClick(View view) {
        if (DownloadRegistry.getInstance().getCount() <= 0) {
            if (shouldShowFloatHelp()) {
                androidx.appcompat.app.AlertDialog.Builder floatbutton_help = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                floatbutton_help.setMessage(getResources().getString(R.string.floatbutton_help)).setCancelable(true).setView(R.layout.search_online_videos_float_button_dsabled_click_dialog).setPositiveButton(getResources().getString(R.string.do_not_show_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dailog_floatbutton_help, int which) {
                        setDoNotShowAgain();
                        dailog_floatbutton_help.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                AlertDialog dialog = floatbutton_help.create();
                dialog.show();
            } else {
                Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.no_video_available), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            showBottomSheet();
            setFloatButtonActive(false);
        }
    }

    /**
     * ============ 书签 ====================
     */
    private ListView drawerListView = null;
    /**
     * The drawer holding the bookmark list. The bookmarks menu item opens it from the right edge.
     */
    private DrawerLayout drawerLayout = null;
    private View headerView = null;
    private LayoutInflater layoutInflater = null;

    /**
     * Posts to the main-looper handler so the Snackbar in showBookmarkResult runs on the UI
     * thread. Callers on any thread can use it after onCreate.
     */
    public synchronized void postBookmarkResult(final int changeType, final int status) {
        handler.post(new Runnable() {
            public void run() {
                showBookmarkResult(changeType, status);
            }
        });
    }

    /**
     * Relies on the delayed drawer setup in onCreate having set the adapter. bookmarkLoadTask
     * first runs only after that setup, so its first result finds the adapter in place.
     */
    public void onCursorLoaded(Loader<Cursor> loader, final Cursor cursor) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // addHeaderView wraps the list's adapter, so the bookmark adapter has to be
                // unwrapped before its cursor can be swapped.
                final ListAdapter listAdapter = ((WrapperListAdapter) drawerListView.getAdapter()).getWrappedAdapter();
                ((BookmarkCursorAdapter) listAdapter).changeCursor(cursor);
            }
        });
    }

    private int defaultFlags = 128;

    /**
     * ============ webview事件 ====================
     */
    public boolean isUrlDisplayed() {
        return urlDisplayed;
    }

    /**
     *  ============ 活动周期 ====================
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        getMenuInflater().inflate(R.menu.contextual_menu, contextMenu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            requestPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        WrapperListAdapter adapter = (WrapperListAdapter) drawerListView.getAdapter();

        try {
            BookmarkCursorAdapter bookmarkAdapter = (BookmarkCursorAdapter) adapter.getWrappedAdapter();
            DownloadRecord bookmark = bookmarkAdapter.getItem(position - 1);
            if (bookmark != null) {
                switch (item.getItemId()) {
                    case R.id.item_edit:
                        bookmark.setAction(BookmarkChangeType.UPDATE.ordinal());
                        showEditBookmarkDialog(bookmark);
                        break;
                    case R.id.item_delete:
                        bookmark.setAction(BookmarkChangeType.DELETE.ordinal());
                        runBookmarkTask(bookmark);
                        break;
                }

                return true;
            }
        } catch (Throwable th) {
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_drawer_layout);

        initAds();

        handler = new Handler(Looper.getMainLooper());
        Toolbar mytoolBar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mytoolBar);

        setupBottomNavigation();

        LocalizedLabels.getInstance().load(getApplicationContext());
        initDetectedVideoAdapter();
        progressBar = findViewById(R.id.progressbar);
        initWebView(savedInstanceState);

        defaultUserAgent = webView.getSettings().getUserAgentString();
        layoutInflater = getLayoutInflater();
        bookmarkLoadTask = new DownloadLookupTask(this, null);
        drawerLayout = findViewById(R.id.drawer_layout);

        // The home page is loaded only on a fresh start; after recreation onRestoreInstanceState
        // reopens the previous page.
        if (savedInstanceState == null) {
            // 加载首页
            openUrl(getPreferences().getString("homepage", null));
        }

        drawerListView = findViewById(R.id.drawerListView);

        // 加载书签
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initBackgroundServices();
                final BookmarkCursorAdapter adapter = new BookmarkCursorAdapter(MainActivity.this, null, false);
                drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows without a view holder or a link view are ignored. Otherwise the
                        // row's shown link is opened and the drawer closes.
                        BookmarkCursorAdapter.BookmarkViewHolder viewHolder = (BookmarkCursorAdapter.BookmarkViewHolder) view.getTag();
                        if (viewHolder != null && viewHolder.linkView != null) {
                            openUrl(viewHolder.linkView.getText().toString());
                            drawerLayout.closeDrawers();
                        }
                    }
                });

                // inflating the header
                headerView = layoutInflater.inflate(R.layout.header_listview, null, false);
                // The header is added before setAdapter because older platform versions require
                // that order. Because the header is not selectable, drawer positions are shifted
                // by one.
                drawerListView.addHeaderView(headerView, null, false);
                drawerListView.setAdapter(adapter);

                registerForContextMenu(drawerListView);
                // Started only after the adapter is set, so onCursorLoaded can unwrap it.
                runInBackground(bookmarkLoadTask);
            }
        }, 1000);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        if (DownloadUtils.isExternalDownloadMode()) {
            MenuItem item = menu.findItem(R.id.settingsButtton);
            if (item != null) {
                item.setVisible(false);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.dismissProgressDialog();
        } catch (Throwable e) {
        }

        try {
            if (webViewContainer != null) {
                webViewContainer.removeView(this.webView);
            }

            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Fullscreen video is closed before the WebView pauses, and the pending clipboard check is
     * cancelled so it cannot fire while paused.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();

        if (DownloadUtils.isAdsEnabled()) {
            // Paired with the g0.d call in onResume, under the same ads check.
            g0.c(this);
        }


        if (webView != null) {
            if (webView.isShowingCustomView()) {
                webView.hideCustomView();
            }

            webView.onPause();
            cancelClipboardCheck();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DownloadUtils.isAdsEnabled()) {
            g0.d(this);
        }

        bottomNavigationView.setSelectedItemId(R.id.browseButton);

        if (webView != null) {
            webView.onResume();
            scheduleClipboardCheck();
        }

        closeBottomSheetIfEmpty();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            webView.restoreState(savedInstanceState);
        } else {
            final String url = savedInstanceState.getString(LOCATION_KEY);
            openUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            webView.saveState(outState);
        } else {
            if (webView != null && !DownloadUtils.isBlank(webView.getUrl())) {
                outState.putString(LOCATION_KEY, webView.getUrl());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * 自定义事件处理
     */

    @Override
    public void onBackPressed() {
        if (webView != null && webView.isShowingCustomView()) {
            webView.hideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            urlDisplayed = true;
            webView.goBack();
            updateDownloadList(false);
        } else {
            final AlertDialog.Builder exit_message = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            exit_message.setMessage(getResources().getString(R.string.exitmessage)).setCancelable(true).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dailog_exitmessage, int which) {
                    MainActivity.super.onBackPressed();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dailog_exitmessage, int which) {
                    dailog_exitmessage.cancel();
                }
            });

            AlertDialog exit_alert = exit_message.create();
            exit_alert.show();
        }
    }

    /**
     * Replaced on each showProgressDialog call.
     */
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Holds only the most recently shown progress dialog; dismissProgressDialog acts on that one.
     */
    private Dialog progressDialog = null;

    @Override
    public void onClick(View view) {
        initialLoad = false;
        switch (view.getId()) {
            case R.id.buttonFloat:
                floatButtonClick(view);
                break;
            case R.id.deleteURL:
                searchBox.setText("");
                urlDisplayed = false;
                break;
            case R.id.refreshUrl:
                updateDownloadList(true);
                webView.reload();
                break;
        }
    }

    /**
     * Safe to call repeatedly; it does nothing when no dialog is showing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.webview_bookmark:
                saveBookmarkWithAction(BookmarkChangeType.ADD.ordinal());
                return true;
            case R.id.webview_bookmarks:
                if (this.drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;
            case R.id.webview_share:
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                if (DownloadUtils.canResolveIntent(this, shareIntent)) {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    Snackbar.make(bottomNavigationView, getString(R.string.no_application_found_share), Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.webview_forward:
                if (webView.canGoForward()) {
                    // Forward and back through the menu clear the detected-video list before
                    // moving, the same as loading a new URL.
                    updateDownloadList(true);
                    webView.goForward();
                }
                return true;
            case R.id.webview_back:
                if (webView.canGoBack()) {
                    updateDownloadList(true);
                    webView.goBack();
                }
                return true;
            case R.id.webview_stop:
                webView.stopLoading();
                return true;
            case R.id.privacyPolicy:
                String url = "https://downloader-app.example/privacy.html";
                final Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (DownloadUtils.canResolveIntent(this, privacyIntent)) {
                    startActivity(Intent.createChooser(privacyIntent, getString(R.string.select)));
                } else {
                    openUrl(url);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds and shows a new non-cancelable dialog and keeps only the new reference.
     * Showing twice without a dismiss leaves the first dialog open with no reference to it.
     */
    public void showProgressDialog() {
        if (dialogBuilder != null) {
            dialogBuilder = null;
        }
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(R.layout.new_progress_dailog_layout);
        dialogBuilder.setCancelable(false);
        progressDialog = dialogBuilder.show();
    }

    /**
     *  ============ 下载对话框 ====================
     */
    private DialogPlus bottomSheet;
    private DialogPlusBuilder bottomSheetBuilder;
    /**
     * Makes the sheet show its content as a list backed by detectedVideoAdapter.
     */
    Holder dialogListener = new ListHolder();
    /**
     * Reacts only to the footer's close button, which clears the download list and then dismisses
     * the sheet.
     */
    OnClickListener footerCloseListener = new OnClickListener() {
        @Override
        public void onClick(DialogPlus dialog, View view) {
            if (view.getId() == R.id.footer_close_button) {
                updateDownloadList(false);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Each row view carries its item's sort order as an Integer tag under the R.id.download key,
     * and the item is looked up by that. If no registry entry matches, the click is ignored.
     */
    public void handleDownloadDialogPlusClick(View view) {
        DownloadItem info = DownloadRegistry.getInstance().findBySortOrder((Integer) view.getTag(R.id.download));
        if (info == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.download:
                try {
                    // Downloads need mounted external storage. A storage query that throws is
                    // treated the same as storage that is not mounted.
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        Toast.makeText(this, "Unable to download.No external storage found.", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Throwable th) {
                    Toast.makeText(this, "Unable to download.No external storage found", Toast.LENGTH_LONG).show();
                    return;
                }
                // The check uses the source URL when the item has one, and the item's URI
                // otherwise.
                if (DownloadUtils.isDownloadAllowed(getDownloadName(info))) {
                    DownloadStartTask task;

                    // External mode gets a null directory from getDownloadDirectory. Otherwise the
                    // internal task also receives the "videoprivacy" flag. Both tasks run on the
                    // shared TaskExecutor executor.
                    if (DownloadUtils.isExternalDownloadMode()) {
                        task = new DownloadStartTask(this, getDownloadDirectory());
                    } else {
                        boolean localVideoPrivacy = getPreferences().getBoolean("videoprivacy", false);
                        task = new InternalDownloadTask(this, getDownloadDirectory(), localVideoPrivacy);
                    }

                    task.executeOnExecutor(TaskExecutor.getInstance().getExecutor(), info);
                } else {
                    Toast.makeText(this, getString(R.string.vpns), Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.current_download_context_image:
                // The row and the sheet change only when the registry actually removed the item.
                if (DownloadRegistry.getInstance().removeItem(info)) {
                    updateDownloadAdapter(info, 2);
                    closeBottomSheetIfEmpty();
                }
                break;
            case R.id.edit:
                final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                dialog.setTitle(getResources().getString(R.string.edit_video_title));
                View dialogView = layoutInflater.inflate(R.layout.new_edit_title_dialog, null);
                final EditText editText = dialogView.findViewById(R.id.edit_title);
                // The field is prefilled only when the current display name is not blank. On save,
                // a blank title leaves the name unchanged, and a new one refreshes the rows
                // through code 4.
                if (!DownloadUtils.isBlank(info.getDisplayName())) editText.setText(info.getDisplayName());
                dialog.setView(dialogView);
                dialog.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString();
                        if (!DownloadUtils.isBlank(title)) {
                            info.setDisplayName(title);
                            updateDownloadAdapter(null, 4);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                final androidx.appcompat.app.AlertDialog editDialog = dialog.create();
                editDialog.show();
                // When the title field gains focus the soft keyboard is forced visible; any
                // failure in doing so is swallowed.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            try {
                                editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            } catch (Throwable th) {
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * ============ 书签事件 ====================
     */
    public void loadUrl(View view) {
        final Editable text = searchBox.getText();
        if (text != null) {
            openUrl(text.toString());
        }
    }

    /**
     * Ignores blank text and calls made before the search box exists.
     */
    public void setSearchText(String searchText) {
        if (this.searchBox != null && !DownloadUtils.isBlank(searchText)) {
            this.searchBox.setText(searchText);
        }
    }

    /**
     * Builds a record from the current page's title and URL, tags it with the change type's
     * ordinal and hands it to the database task.
     */
    private void saveBookmarkWithAction(int action) {
        DownloadRecord item = new DownloadRecord(webView.getTitle(), webView.getUrl());
        item.setAction(action);
        runBookmarkTask(item);
    }

    /**
     * Runs the database change on the shared executor, off the UI thread.
     */
    private void runBookmarkTask(DownloadRecord item) {
        TaskExecutor.getInstance().execute(new DatabaseUpdateTask(this, item));
    }

    /**
     * Both fields are prefilled after the dialog is created and before it is shown. Save writes
     * both fields back as typed, marks the record UPDATE and reruns the database task.
     */
    private void showEditBookmarkDialog(DownloadRecord item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View viewInflated = layoutInflater.inflate(R.layout.new_edit_bookmark_dialog, null);

        final EditText titleEditText = viewInflated.findViewById(R.id.edit_bookmark_title);
        final EditText urlEditText = viewInflated.findViewById(R.id.edit_bookmark_url);

        builder.setTitle(getResources().getString(R.string.bookmark_edit)).setCancelable(true).setView(viewInflated)
                .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        item.setTitle(titleEditText.getText().toString());
                        item.setUri((urlEditText.getText().toString()));
                        item.setAction(BookmarkChangeType.UPDATE.ordinal());
                        runBookmarkTask(item);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        titleEditText.setText(item.getTitle());
        urlEditText.setText(item.getUri());
        dialog.show();
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * External mode returns null, leaving the location to DownloadStartTask. API 29 and up use the
     * app's own external downloads directory. Older versions read the "downloaddirectory"
     * preference, falling back to StoragePaths.absoluteDirectory.
     */
    private String getDownloadDirectory() {
        String result;

        if (DownloadUtils.isExternalDownloadMode()) {
            result = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            result = getLegacyDownloadDirectory();
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private String getLegacyDownloadDirectory() {
        return getPreferences().getString("downloaddirectory", StoragePaths.absoluteDirectory);
    }

    /**
     * Lazily opens the private preferences file that holds the "homepage", "videoprivacy" and
     * "downloaddirectory" keys.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences("com.test.test.preferences", MODE_PRIVATE);
        }

        return preferences;
    }

    /**
     * Prefers the item's source URL and falls back to its URI.
     */
    static String getDownloadName(DownloadItem item) {
        return item.hasSourceUrl() ? item.getSourceUrl() : item.getUri();
    }

    /*
     * do not show message
     */
    private boolean shouldShowFloatHelp() {
        return getSharedPreferences("applicationpreferences", MODE_PRIVATE).getInt("pref_do_not_show_again", 0) == 0;
    }

    /**
     * apply() writes asynchronously, but the in-memory value is updated at once, so the next check
     * already sees 1.
     */
    private void setDoNotShowAgain() {
        SharedPreferences.Editor editor = getSharedPreferences("applicationpreferences", MODE_PRIVATE).edit();
        editor.putInt("pref_do_not_show_again", 1);
        editor.apply();
    }

    /**
     * success 1 shows a message by change type; any type other than ADD or UPDATE counts as a
     * removal. 0 asks for a retry, and any other value means the bookmark exists. On success the
     * bookmark list is reloaded by rerunning bookmarkLoadTask.
     */
    private void showBookmarkResult(int changeType, int success) {
        if (success == 1) {
            int messageId;

            if (changeType == BookmarkChangeType.ADD.ordinal()) {
                messageId = R.string.bookmark_added;
            } else if (changeType == BookmarkChangeType.UPDATE.ordinal()) {
                messageId = R.string.bookmark_updated;
            } else {
                messageId = R.string.bookmark_removed;
            }

            // The Snackbar is anchored to the bottom navigation view.
            Snackbar.make(findViewById(R.id.navigation), getString(messageId), Snackbar.LENGTH_SHORT).show();
            // Refresh list
            TaskExecutor.getInstance().execute(bookmarkLoadTask);
        } else {
            if (success == 0) {
                Snackbar.make(findViewById(R.id.navigation), getString(R.string.bookmark_retry), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(R.id.navigation), getString(R.string.bookmark_exists), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing when the base activity has not set the bottom navigation view.
     */
    protected void showBottomNavigation() {
        if (bottomNavigationView != null) {
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reload starts before the detected-video list is cleared; both run whenever the box has
     * text.
     */
    public void refreshWebView(View view) {
        if (searchBox.getText() != null) {
            webView.reload();
            updateDownloadList(true);
        }
    }

}
