/*
 * List adapter for search results that adds one footer row after the last item, drawn by the
 * adapter's current load state holder.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.ui.model.SearchResultItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

import java.util.List;

public final class SearchResultsAdapter extends LoadStateListAdapter<SearchResultItem> {

    private SearchResultCell footerItem;

    public SearchResultsAdapter(List<SearchResultItem> docList, Context context, ProcessingListener processingListener, boolean showItemProcessing) {
        super(docList, processingListener, showItemProcessing, context);
        this.footerItem = new SearchResultCell();
    }

    @Override
    public int getViewTypeCount() {
        // defaultItem(0) + footerItem(1)
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index items.size(), one past the last item. With 10 items, position
        // 10 is type 1.
        return (getItems().size() == position) ? 1 : 0;
    }

    @Override
    protected boolean isStateRow(int rowType) {
        return (rowType == 1);
    }

    @Override
    protected RowLayout createHolder(int position) {
        // Item rows clone the SearchResultCell kept in footerItem. Only the state row swaps in the
        // state's own holder.
        RowLayout holder = footerItem;
        int type = this.getItemViewType(position);
        if (type == 1) {
            holder = this.getState().getHolder();
        }

        return cloneHolder(holder);
    }
}
