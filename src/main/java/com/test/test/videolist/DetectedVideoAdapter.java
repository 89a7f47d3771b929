/*
 * Shows detected downloadable video items in a list row with a thumbnail, download and edit icons,
 * a name and an info line. getView inflates a row the first time and caches its views in a holder
 * kept in the row's tag. Each bind tags the three image views with the item's sort order under the
 * R.id.download key, so code that reads those tags can tell which item was touched. The info line
 * is built from a formatted size string and the item's description, and the description falls back
 * to the mp4 format name when blank.
 */
package com.test.test.videolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snowwhiteapps.downloader.R;
import com.test.test.download.model.DownloadItem;
import com.test.test.download.model.VideoFormat;
import com.test.test.download.DownloadUtils;

import java.util.ArrayList;
import java.util.Collection;

public class DetectedVideoAdapter extends ArrayAdapter<DownloadItem> {

    public DetectedVideoAdapter(Context context, int textViewResourceId, Collection<DownloadItem> downloads) {
        // A new ArrayList is always made, so a null collection becomes an empty list. Adding to or
        // removing from this adapter then never changes the caller's collection.
        super(context, textViewResourceId, downloads == null ? new ArrayList<DownloadItem>() : new ArrayList<DownloadItem>(downloads));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        DetectedVideoHolder holder = null;

        final DownloadItem item = getItem(position);

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.detected_video_layout, parent, false);

                holder = new DetectedVideoHolder();

                holder.thumbnailView = convertView.findViewById(R.id.current_download_context_image);

                holder.downloadIcon = convertView.findViewById(R.id.download);
                holder.editIcon = convertView.findViewById(R.id.edit);
                holder.nameView = convertView.findViewById(R.id.download_name);
                holder.infoView = convertView.findViewById(R.id.download_info);

                // The sort-order tags are set here for a new row and again in the reuse branch,
                // because a recycled row may now show a different item.
                holder.thumbnailView.setTag(R.id.download, item.getSortOrder());
                holder.downloadIcon.setTag(R.id.download, item.getSortOrder());
                holder.editIcon.setTag(R.id.download, item.getSortOrder());

                convertView.setTag(holder);

        }else{

            holder = (DetectedVideoHolder) convertView.getTag();
            holder.position = position;
            holder.thumbnailView.setTag(R.id.download, item.getSortOrder());
            holder.downloadIcon.setTag(R.id.download, item.getSortOrder());
            holder.editIcon.setTag(R.id.download, item.getSortOrder());
            convertView.setTag(holder);
        }

        // INVISIBLE hides the edit icon but keeps its space, so the row layout does not shift.
        if (DownloadUtils.isDisabled()) {
            holder.editIcon.setVisibility(View.INVISIBLE);
        }else{
            holder.editIcon.setVisibility(View.VISIBLE);
        }

        //set the name of download
        holder.nameView.setText(item.getDisplayName());

        //get the file length and then format to a readable format
        String length = DownloadUtils.formatSizeString(item.getFileName());

        // A blank description is replaced with the mp4 format name and stored back into the item
        // itself.
        if (DownloadUtils.isBlank(item.getDescription())) {
            item.setDescription(VideoFormat.mp4.toString());
        }

        //set the info of the download
        if (!DownloadUtils.isBlank(length) && !DownloadUtils.isBlank(item.getDescription())){

            holder.infoView.setVisibility(View.VISIBLE);
            holder.infoView.setText(String.format("%s %s", length, item.getDescription()));

        }else if (DownloadUtils.isBlank(length)) {

            if (DownloadUtils.isBlank(item.getDescription())) {
                holder.infoView.setVisibility(View.GONE);
            }else{
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(item.getDescription());
            }

        }else{

            holder.infoView.setVisibility(View.VISIBLE);
            holder.infoView.setText(length);
        }

        return convertView;
    }

    /**
     * Caches a row's views so that recycled rows skip repeated findViewById lookups.
     */
    private static class DetectedVideoHolder{

        ImageView thumbnailView;
        ImageView downloadIcon;
        ImageView editIcon;
        TextView nameView;
        TextView infoView;

        int position;

    }
}
