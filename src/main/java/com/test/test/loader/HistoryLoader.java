/*
 * Queries the media store's external video table with the projection and sort order DownloadUtils
 * supplies. There is no selection, so every video the store lists is returned.
 */
package com.test.test.loader;

import android.content.Context;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.test.test.download.DownloadUtils;

/**
 * The saved videos of the media store, newest first, in DownloadUtils' columns.
 */
public class HistoryLoader extends CursorLoader {

    public HistoryLoader(Context context) {
        super(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, DownloadUtils.getColumns(), null, null, DownloadUtils.getSortOrder());
    }
}
