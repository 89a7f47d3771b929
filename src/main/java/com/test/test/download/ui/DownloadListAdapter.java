/*
 * Shows download items in a RecyclerView, one row per entry in its own list, each with title,
 * path, status text, progress bar and three buttons. addItems appends entries, and updateItem
 * patches or drops a row by download id as status updates arrive. Binding picks the status text
 * and the visible buttons from the item's status code. It wires the pause and retry presses to the
 * DownloadListener2 given at construction.
 */
package com.test.test.download.ui;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snowwhiteapps.downloader.R;
import com.test.test.download2.DownloadListener2;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.DownloadType;
import com.test.test.download.DownloadUtils;
import com.test.test.download.FileIntents;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {

    /**
     * Receives the pause and retry presses from every row.
     */
    private final DownloadListener2 listener;
    /**
     * The on-screen order is this list's order, and the positions passed to the notify calls index
     * into it.
     */
    private final List<DownloadItem> items = new ArrayList<>();

    public DownloadListAdapter( DownloadListener2 listener ) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate( R.layout.new_download_item, parent, false );
        return new DownloadViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder( DownloadViewHolder holder, int position ) {
        final DownloadItem item = items.get( position );
        // A blank title falls back to the file path after DownloadUtils.stripIdPrefix.
        if ( DownloadUtils.isBlank( item.getTitle() ) ) {
            holder.titleView.setText( DownloadUtils.stripIdPrefix( item.getFilePath() ) );
        } else {
            holder.titleView.setText( item.getTitle() );
        }
        holder.pathView.setText( item.getFilePath() );
        // Unfinished items show the status and a progress percent, and types other than M3U8 add
        // the formatted total size; finished items (903) show no percent.
        if ( item.getStatus() != 903 ) {
            if ( item.getType() == DownloadType.M3U8.ordinal() ) {
                holder.statusView.setText( String.format( DownloadUtils.doneFormat, statusLabel( item.getStatus() ), String.valueOf( item.getProgress() ) + "%" ) );
            } else {
                holder.statusView.setText( String.format( DownloadUtils.doneWithSizeFormat, statusLabel( item.getStatus() ), String.valueOf( item.getProgress() ) + "%", DownloadUtils.formatSize( item.getTotalBytes() ) ) );
            }

        } else {
            if ( item.getType() == DownloadType.M3U8.ordinal() ) {
                holder.statusView.setText( String.format( DownloadUtils.plainFormat, statusLabel( item.getStatus() ) ) );
            } else {
                holder.statusView.setText( String.format( DownloadUtils.plainFormat, statusLabel( item.getStatus() ), DownloadUtils.formatSize( item.getTotalBytes() ) ) );
            }
        }
        holder.progressBar.setProgress( item.getProgress() );
        bindItemButtons( holder, position );
        // Statuses outside these cases, such as 905 or -900, leave the buttons as this recycled
        // holder last showed them.
        switch ( item.getStatus() ) {
            case 900:
            case 901:
                holder.showPausedState();
                break;

            case 902:
            case 904:
                holder.showRetryState();
                break;

            case 903:
                holder.showViewState();
                break;
        }
    }

    /**
     * Listeners are set on every bind, so a recycled holder never keeps the previous item's
     * handlers. status is read once here, while the pause handler reads item.getStatus() at click
     * time.
     */
    private void bindItemButtons( DownloadViewHolder holder, int position ) {
        final DownloadItem item = items.get( position );
        int status = item.getStatus();
        Context context = holder.itemView.getContext();

        holder.pauseButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Passes the item's current status and hides the button at once, before any
                // rebind.
                listener.onStatusChanged( item.getId(), item.getStatus() );
                holder.pauseButton.setVisibility( View.GONE );
            }
        } );
        holder.viewButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Uses the status captured at bind time, so a row bound before it reached 903 does
                // nothing until it is bound again.
                if ( status == 903 ) {
                    // The content URI appends the download id to the external video collection.
                    final Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getId());
                    FileIntents.openFile( context, contentUri);
                }
            }
        } );
        holder.retryButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                holder.retryButton.setVisibility( View.GONE );
                // The retry press is reported through onRemoved with the item's id.
                listener.onRemoved( item.getId() );

            }
        } );
    }

    /**
     * Appends rather than replaces, and a null list is ignored; the whole list is then redrawn.
     */
    public void addItems( List<DownloadItem> downloads ) {
        if ( downloads != null ) {
            this.items.addAll( downloads );
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns null when no item has this id.
     */
    public DownloadItem getItemById( long downloadId ) {
        for ( DownloadItem item : this.items ) {
            if ( item.getId() == downloadId ) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no item has this id.
     */
    public int getPositionById( long downloadId ) {
        for ( int i = 0, size = this.items.size(); i < size; i++ ) {
            if ( this.items.get( i ).getId() == downloadId ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores unknown ids. For statuses other than 905 and 903, the item's fields are overwritten
     * in place and only that row is redrawn.
     */
    public void updateItem( long downloadId, int status, int error, long size, long downloaded, int progress ) {
        DownloadItem item = getItemById( downloadId );
        if ( item != null ) {
            int position = getPositionById( downloadId );
            // removed and finished downloads leave the list
            if ( status == 905 || status == 903 ) {
                // Calls remove(int), by index, since position is an int; the item was found, so
                // position is not -1.
                this.items.remove( position );
                notifyItemRemoved( position );
            } else {
                item.setStatus( status );
                item.setError( error );
                item.setProgress( progress );
                item.setDownloadedBytes( downloaded );
                item.setTotalBytes( size );
                notifyItemChanged( position );
            }
        }
    }


    /**
     * Maps a status code to its display label; any code not listed here gives Unknown.
     */
    String statusLabel( int status ) {
        String label = "";
        switch ( status ) {
            case 903:
                label = "Done";
                break;
            case 904:
                label = "Error";
                break;
            case 902:
                label = "Paused";
                break;
            case -900:
                label = "Not Queued";
                break;
            case 901:
                label = "Downloading";
                break;
            case 905:
                label = "Removed";
                break;
            case 900:
                label = "Waiting in Queue";
                break;
            default:
                label = "Unknown";
                break;
        }
        return label;
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    static class DownloadViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView pathView;
        final TextView statusView;
        final ProgressBar progressBar;
        final Button pauseButton, viewButton, retryButton;

        DownloadViewHolder( View itemView ) {
            super( itemView );
            titleView = ( TextView ) itemView.findViewById( R.id.titleTextView );
            pathView = ( TextView ) itemView.findViewById( R.id.currentPathTextView );
            statusView = ( TextView ) itemView.findViewById( R.id.status_TextView );
            progressBar = ( ProgressBar ) itemView.findViewById( R.id.progressBar );
            pauseButton = itemView.findViewById( R.id.pauseResume );
            viewButton = itemView.findViewById( R.id.viewButton );
            retryButton = itemView.findViewById( R.id.retryButton );
        }

        /**
         * Each show method sets all three buttons, so the result does not depend on what the
         * holder showed before.
         */
        void showPausedState() {
            pauseButton.setVisibility( View.VISIBLE );
            viewButton.setVisibility( View.GONE );
            retryButton.setVisibility( View.GONE );
        }

        void showViewState() {
            viewButton.setVisibility( View.VISIBLE );
            retryButton.setVisibility( View.GONE );
            pauseButton.setVisibility( View.GONE );
        }

        /**
         * Paused and failed rows show both the retry and the pause buttons.
         */
        void showRetryState() {
            viewButton.setVisibility( View.GONE );
            retryButton.setVisibility( View.VISIBLE );
            pauseButton.setVisibility( View.VISIBLE );
        }
    }
}
