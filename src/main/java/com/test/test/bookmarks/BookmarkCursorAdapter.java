/*
 * Shows bookmark rows from a cursor of DownloadRecord objects. newView inflates the bookmark row
 * layout, and bindView fills that row's title and link text. The first time a row is bound,
 * bindView looks up both text views and caches them in a view holder stored in the view's tag.
 * Later binds of the same recycled view reuse the cached holder.
 */
package com.test.test.bookmarks;

import common.cursor.adapter.TypedCursor;
import common.cursor.adapter.TypedCursorAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snowwhiteapps.downloader.R;
import com.test.test.download.model.DownloadRecord;

public class BookmarkCursorAdapter extends TypedCursorAdapter<DownloadRecord> {

    private LayoutInflater inflater = null;

    public BookmarkCursorAdapter(Context context, TypedCursor<DownloadRecord> cursor, boolean autoRequery) {
        super(context, cursor, false);
        // The inflater is fetched once here and reused by every newView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, DownloadRecord record) {

        // A freshly inflated row has no tag yet, so the holder is created lazily on its first
        // bind.
        BookmarkViewHolder viewHolder = (BookmarkViewHolder) view.getTag();

        if (viewHolder == null){

            viewHolder = new BookmarkViewHolder(view);
            view.setTag(viewHolder);
        }

        viewHolder.titleView.setText(record.getTitle());
        viewHolder.linkView.setText(record.getUri());
    }

    @Override
    public View newView(Context context, DownloadRecord record, ViewGroup parent) {

        // Passing false inflates against the parent's layout params without attaching, because the
        // list attaches the returned view itself.
        return this.inflater.inflate(R.layout.bookmark_list_row, parent, false);
    }

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder{

        public TextView titleView;
        public TextView linkView;

        BookmarkViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(androidx.media.R.id.title);
            linkView = itemView.findViewById(R.id.link);
        }
    }
}
