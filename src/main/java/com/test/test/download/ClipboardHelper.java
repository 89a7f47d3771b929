/*
 * Reads the first clipboard item without needing a Context from the caller, and sorts it into an
 * address or plain text.
 */
package com.test.test.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

/**
 * Reads the clipboard of the running application.
 */
public class ClipboardHelper {

    private static final ClipboardHelper instance = new ClipboardHelper();

    public static ClipboardHelper getInstance() {
        return instance;
    }

    /**
     * The first clip item: a Uri when it holds an http address, its text otherwise, or null for
     * an empty clipboard.
     */
    public Object getClipData() throws Exception {
        // The running application is found by reflection on ActivityThread; any failure of this
        // lookup is thrown to the caller.
        Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return null;
        }
        // The text is trimmed first, so surrounding spaces do not keep it from counting as an
        // address.
        String text = clip.getItemAt(0).getText().toString().trim();
        return DownloadUtils.isHttpUrl(text) ? Uri.parse(text) : text;
    }
}
