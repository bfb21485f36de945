/*
 * Adapts the sync-status items of one SharePoint list into rows of three view types: a
 * header-style cell, a regular cell, and one extra load-state row after the last item.
 * getItemViewType picks the type from the position and the item's folder flags. createHolder then
 * clones the matching prototype cell, or the holder supplied by the current load state, so each
 * row gets its own copy.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListTemplate;
import com.lorvotor.shareplus.ui.util.RowLayout;

import java.util.List;

public final class ItemListAdapter extends LoadStateListAdapter<SyncStatusItem> {
    /**
     * Prototype for type 0 rows, which are folders shown with a header-style cell.
     */
    private DocItemCell itemHeaderCell;
    /**
     * Prototype for type 1 rows, the default for anything that is not type 0.
     */
    private ListItemCell docItemCell;
    private SpList domain;


    public ItemListAdapter(SpList domain, List<SyncStatusItem> items, Context context,
                           CellDetailListener listener, boolean actionModeEnabled) {
        super(items, listener, actionModeEnabled, context);
        this.domain = domain;
        itemHeaderCell = new DocItemCell(listener);
        docItemCell = new ListItemCell(listener);
    }

    @Override
    protected boolean isStateRow(int rowType) {
        // Type 2 is the extra load-state row appended after the items.
        return rowType == 2;
    }

    @Override
    protected RowLayout createHolder(int position) {
        int type = getItemViewType(position);

        RowLayout holder = docItemCell;

        if(type==0) {
            holder = itemHeaderCell;
        }
        else if(type==2) { //last view type
            holder = getState().getHolder();
        }

        // The prototypes are only templates; each row binds to its own clone.
        return cloneHolder(holder);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the item count is the load-state row, so with 5 items position 5
        // returns 2.
        if(getItems().size() == position) {
            return 2;
        }

        SyncStatusItem syncStatusItem = getItems().get(position);
        SharePointItem item = syncStatusItem.getSource();
        // A folder that is not a folder type gets the header cell, except in discussion boards,
        // where such folders fall through to the regular cell.
        if((item.isFolder() && !item.isFolderType()) && domain.getListTemplate() != SpListTemplate.SPListTemplateDiscussionBoard) {
            return 0;
        }
        return 1;

    }
}
