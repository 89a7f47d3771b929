/*
 * Binds DownloadManager-backed DownloadRequest rows to a list item layout. Each row shows a title,
 * a path, a status line and a progress bar. newView inflates the row, and bindView caches the
 * row's views in a holder kept in the view tag. bindView then derives the percentage and fills the
 * status text. It also wires the cancel button so that a tap reports the row's download id back
 * through a weakly held DownloadListener2.
 */
package com.test.test.downloader.system;

import common.cursor.adapter.TypedCursor;
import common.cursor.adapter.TypedCursorAdapter;

import android.app.DownloadManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snowwhiteapps.downloader.R;
import com.test.test.callback.DownloadListener2;
import com.test.test.download.model.DownloadRequest;
import com.test.test.download.model.DownloadStatus;
import com.test.test.download.DownloadUtils;

import java.lang.ref.WeakReference;

public class SystemDownloadsAdapter extends TypedCursorAdapter<DownloadRequest> {

    /**
     * The four slots are the status label, the formatted bytes so far, the formatted total size
     * and the percentage text.
     */
    private static String progressFormat = "%s %s / %s (%s)";

    /**
     * Held weakly so that a listener such as an activity can still be collected while click
     * listeners that reach it through this adapter stay alive.
     */
    private WeakReference<DownloadListener2> activityRef;

    public SystemDownloadsAdapter(Context context,
                            DownloadListener2 activity,
                            TypedCursor<DownloadRequest> cursor,
                            boolean autoRequery) {
        super(context, cursor, autoRequery);

        activityRef = new WeakReference<>(activity);
    }

    /**
     * Captures the id at bind time, so a tap acts on the download shown when the row was last
     * bound.
     */
    private void bindDownloadClick(final SystemDownloadViewHolder viewHolder,
                                   final DownloadRequest downloadTask){

        final long downloadId = downloadTask.getId();
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DownloadListener2 listener = activityRef.get();

                if (listener != null) {

                    // false is passed as the deleteLocalFile argument, so the listener is told not
                    // to remove the local file.
                    listener.onResult(downloadId, false);
                }
            }
        });
    }

    @Override
    public void bindView(View view, Context context, DownloadRequest downloadTask) {

        SystemDownloadViewHolder viewHolder = (SystemDownloadViewHolder) view.getTag();

        if (viewHolder == null){

            viewHolder = new SystemDownloadViewHolder(view);

            view.setTag(viewHolder);
        }

        // When no URI is known, one is derived from the title via stripIdPrefix and written back
        // into the task, so the title line still shows text.
        if (DownloadUtils.isBlank(downloadTask.getUri())) {

            downloadTask.setUri(DownloadUtils.stripIdPrefix(downloadTask.getTitle()));

            viewHolder.titleView.setText(downloadTask.getUri());
        }else{

            viewHolder.titleView.setText(downloadTask.getUri());
        }

        // The path line shows the task's title, while the title line shows the URI.
        viewHolder.pathView.setText(downloadTask.getTitle());
        viewHolder.errorView.setVisibility(View.GONE);

        int progressValue;

        // This guards against dividing by zero when the total size is unknown or zero. For
        // example, 512 bytes of 2048 gives 512*100/2048 = 25.
        if (downloadTask.getTotalSize() > 0) {
            // Multiplying by the long 100L keeps the product in long arithmetic before the
            // division.
            progressValue = (int) ((downloadTask.getBytesSoFar() * 100L)
                    / downloadTask.getTotalSize());
        }else{
            progressValue = 0;
        }

        // Unfinished downloads get the full "label sofar / total (pct%)" line. A successful one
        // gets only its label and total size through plainFormat.
        if (downloadTask.getStatus() != DownloadManager.STATUS_SUCCESSFUL){

            viewHolder.statusView.setText(String.format(progressFormat,
                    DownloadStatus.fromCode(downloadTask.getStatus()).getLabel(),
                    DownloadUtils.formatSize(downloadTask.getBytesSoFar()),
                    DownloadUtils.formatSize(downloadTask.getTotalSize()),
                    progressValue + "%"));

        }else {

            viewHolder.statusView.setText(String.format(DownloadUtils.plainFormat,
                    DownloadStatus.fromCode(downloadTask.getStatus()).getLabel(),
                    DownloadUtils.formatSize(downloadTask.getTotalSize())));

        }

        viewHolder.progressBar.setProgress(progressValue);

        // Rebinding replaces any earlier click listener, so a recycled view never keeps the id of
        // the row it showed before.
        bindDownloadClick(viewHolder, downloadTask);
    }

    @Override
    public View newView(Context context, DownloadRequest downloadTask, ViewGroup parent) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_system_download_item, parent, false);
        return itemView;
    }

    static class SystemDownloadViewHolder extends RecyclerView.ViewHolder{

        final TextView pathView;
        final TextView titleView;
        final TextView statusView;
        final TextView errorView;
        final ProgressBar progressBar;
        final ImageView cancelButton;

        SystemDownloadViewHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.titleTextView);
            this.pathView = view.findViewById(R.id.currentPathTextView);
            this.statusView = view.findViewById(R.id.status_TextView);
            this.progressBar = view.findViewById(R.id.progressBar);
            this.cancelButton = view.findViewById(R.id.cancelButton);
            this.errorView = view.findViewById(R.id.err_TextView);
        }
    }
}
