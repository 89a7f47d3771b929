/*
 * Binds each DownloadRequest from a typed cursor to a download-history row with a headline, an
 * optional path line, a size line, a thumbnail and view, share, save and delete buttons. bindView
 * fills the text and thumbnail, then bindActions rewires the click handlers and button visibility,
 * because rows are recycled and would otherwise keep another download's state. Behaviour splits on
 * the request's LibraryTab: private rows work from the file path in title, others from a
 * MediaStore video id or the path depending on SDK level. Confirming the delete dialog calls
 * onResult and confirming the save dialog calls onDelete on the listener, which must also be the
 * hosting Activity.
 */
package com.test.test.ui2;

import common.cursor.adapter.TypedCursor;
import common.cursor.adapter.TypedCursorAdapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.snowwhiteapps.downloader.R;
import com.test.test.callback.DownloadListener2;
import com.test.test.download.model.DownloadRequest;
import com.test.test.download.DownloadUtils;
import com.test.test.download.FileIntents;
import com.test.test.download.LibraryTab;

public class DownloadHistoryAdapter extends TypedCursorAdapter<DownloadRequest> {

    /**
     * Cast to Activity for sharing and liveness checks, so a listener that is not an Activity
     * fails with ClassCastException when a share or dialog button is used.
     */
    private DownloadListener2 listener;
    private DisplayImageOptions imageOptions;

    public DownloadHistoryAdapter(Context context, DownloadListener2 listener, TypedCursor<DownloadRequest> cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.listener = listener;

        // Thumbnails are cached in memory and on disk and decoded as RGB_565, two bytes per pixel
        // instead of four; EXIF orientation is honoured, and a recycled view keeps its old image
        // until the new one loads.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.resetViewBeforeLoading(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        imageOptions = builder.build();
    }

    @Override
    public View newView(Context context, DownloadRequest request, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.new_download_history_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, DownloadRequest request) {
        // The holder is cached in the view's tag so the findViewById lookups run once per inflated
        // row, not on every bind.
        HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
        if (holder == null) {
            holder = new HistoryViewHolder(view);
            view.setTag(holder);
        }

        // The headline prefers the request's uri field; otherwise it shows the title after
        // DownloadUtils.stripIdPrefix.
        if (!DownloadUtils.isBlank(request.getUri()))
            holder.titleView.setText(request.getUri());
        else
            holder.titleView.setText(DownloadUtils.stripIdPrefix(request.getTitle()));

        // Private rows hide the path line; other rows show the title (the file path) and reset
        // visibility, since the recycled view may have been a private row.
        if (LibraryTab.PRIVATE.equals(request.getSource()))
            holder.pathView.setVisibility(View.GONE);
         else {
            holder.pathView.setText(request.getTitle());
            holder.pathView.setVisibility(View.VISIBLE);
        }

        holder.statusView.setVisibility(View.VISIBLE);
        // The status line shows the formatted total size, not bytes downloaded so far.
        holder.statusView.setText(String.format(DownloadUtils.plainFormat, DownloadUtils.formatSize(request.getTotalSize())));
        holder.viewButton.setVisibility(View.VISIBLE);

        if (ImageLoader.getInstance().isInited()) {
            if (LibraryTab.isPrivate(request.getSource()))
                ImageLoader.getInstance().displayImage("file://" + request.getTitle(), holder.thumbnailView, imageOptions);
            else {
                Uri thumbnailUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getId());
                ImageLoader.getInstance().displayImage(thumbnailUri.toString(), holder.thumbnailView, imageOptions);
            }
        } else
            holder.thumbnailView.setImageDrawable(null);

        bindActions(holder, request);
    }

    private void bindActions(HistoryViewHolder holder, DownloadRequest request) {
        // Dialogs and open intents use the row's own context, while share calls need the listener
        // as an Activity.
        Context context = holder.itemView.getContext();
        holder.shareButton.setVisibility(View.VISIBLE);

        // Private rows open, view and share by file path and offer save; the other branch hides
        // save again for recycled views.
        if (LibraryTab.isPrivate(request.getSource())) {
            holder.itemView.setOnClickListener(view -> FileIntents.openFileFromPath(context, request.getTitle()));
            holder.viewButton.setOnClickListener(view -> FileIntents.openFileFromPath(context, request.getTitle()));
            holder.shareButton.setOnClickListener(view -> FileIntents.sharePath((Activity) listener, request.getTitle()));
            holder.saveButton.setVisibility(View.VISIBLE);
            // Save reuses the delete dialog layout with its title text replaced; confirming calls
            // onDelete with the row id.
            holder.saveButton.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                View dialogView = LayoutInflater.from(context).inflate(R.layout.delete_video_alert, null, false);
                ((TextView) dialogView.findViewById(androidx.preference.R.id.alertTitle)).setText(context.getString(R.string.saveToGallery));
                builder.setView(dialogView);

                ImageLoader.getInstance().displayImage("file://" + request.getTitle(), ((ImageView) dialogView.findViewById(R.id.thumbnailImageView)), imageOptions);

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.save, (dialog, which) -> {
                    // The dialog can outlive the Activity, so the callback fires only while
                    // isActivityAlive reports it alive.
                    if (DownloadUtils.isActivityAlive((Activity) listener)) {
                        this.listener.onDelete(request.getId());
                    }
                });
                builder.show();
            });
        } else {
            // Before Android 11 (R), non-private rows open and share through the MediaStore
            // content URI built from the id; from R on they use the file path in title.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                holder.itemView.setOnClickListener(view -> FileIntents.openFile(context, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getId())));
                holder.viewButton.setOnClickListener(view -> FileIntents.openFile(context, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getId())));
                holder.shareButton.setOnClickListener(view -> FileIntents.shareUri((Activity) listener, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getId())));
            } else {
                holder.itemView.setOnClickListener(view -> FileIntents.openFileFromPath(context, request.getTitle()));
                holder.viewButton.setOnClickListener(view -> FileIntents.openFileFromPath(context, request.getTitle()));
                holder.shareButton.setOnClickListener(view -> FileIntents.sharePath((Activity) listener, request.getTitle()));
            }

            holder.saveButton.setVisibility(View.GONE);
        }

        // On Android 11 and later, gallery rows get no delete button; every other row gets a
        // confirmation dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && LibraryTab.GALLERY.equals(request.getSource()))
            holder.deleteButton.setVisibility(View.GONE);
        else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                View dialogView = LayoutInflater.from(context).inflate(R.layout.delete_video_alert, null, false);
                builder.setView(dialogView);

                if (LibraryTab.isPrivate(request.getSource()))
                    ImageLoader.getInstance().displayImage("file://" + request.getTitle(), ((ImageView) dialogView.findViewById(R.id.thumbnailImageView)), imageOptions);
                else {
                    Uri thumbnailUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getId());
                    ImageLoader.getInstance().displayImage(thumbnailUri.toString(), ((ImageView) dialogView.findViewById(R.id.thumbnailImageView)), imageOptions);
                }

                builder.setNegativeButton(R.string.deny, null);
                // Passes isPrivate as the deleteLocalFile argument, so it is true only for private
                // rows.
                builder.setPositiveButton(R.string.allow, (dialog, which) -> {
                    if (DownloadUtils.isActivityAlive((Activity) listener)) {
                        this.listener.onResult(request.getId(), LibraryTab.isPrivate(request.getSource()));
                    }
                });
                builder.show();
            });
        }
    }

    /**
     * Extends RecyclerView.ViewHolder but serves here as a tag-held cache of the row's child
     * views.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView statusView;
        final TextView titleView;
        final TextView pathView;
        final ImageView viewButton;
        final ImageView thumbnailView;
        final ImageView shareButton;
        final ImageView deleteButton;
        final ImageView saveButton;

        HistoryViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.titleTextView);
            pathView = itemView.findViewById(R.id.pathTextView);
            statusView = itemView.findViewById(R.id.status_TextView);
            viewButton = itemView.findViewById(R.id.viewButton);
            shareButton = itemView.findViewById(R.id.shareButton);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            thumbnailView = itemView.findViewById(R.id.downloadImageView);
            saveButton = itemView.findViewById(R.id.saveButton);
        }
    }
}
