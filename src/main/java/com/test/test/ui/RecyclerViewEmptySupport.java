/*
 * A RecyclerView that swaps visibility with a separate empty view. When the adapter holds no
 * items, the empty view is shown with its empty_view_textview set to the no-active-downloads text
 * and the list is hidden; otherwise the reverse. An observer registered on the current adapter
 * re-checks this on data events, and setAdapter moves it between adapters and runs one check at
 * once. setEmptyView only stores the view, so the state is next applied at the following adapter
 * change or data event.
 */
package com.test.test.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snowwhiteapps.downloader.R;

public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;

    /**
     * Full changes, insertions and removals re-check the state.
     */
    private AdapterDataObserver dataObserver = new AdapterDataObserver() {

        private void updateEmptyState() {
            Adapter<?> adapter = getAdapter();

            // With no adapter or no empty view, both visibilities stay as they were.
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    ((TextView)emptyView.findViewById(R.id.empty_view_textview)).setText(R.string.no_active_downloads);
                    setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first stops its updates from toggling this view after
        // the swap.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        // Applies the state right away; for example, an adapter with 0 items shows the empty view
        // without waiting for a data event.
        dataObserver.onChanged();
    }

    public void setEmptyView(View newEmptyView) {
        this.emptyView = newEmptyView;
    }
}
