package com.lorvotor.shareplus.ui;

import android.view.View;

import com.lorvotor.shareplus.api.SyncStatusItem;

/**
 * Abstract definition of a cell displaying item sync state
 */
public abstract class SyncStatusRow extends DetailButtonCell {

    /**
     * Initializes an instance of the {@link SyncStatusRow} class
     * @param detailListener the detail listener
     */
    public SyncStatusRow(final CellDetailListener detailListener) {
        super(detailListener);
    }

    /**
     * Binds sync status
     * @param syncItem  item that hold sync status info
     */
    protected final void bindSyncStatus(SyncStatusItem syncItem){
        // Without a status the icon is hidden, so a reused cell never keeps a previous item's
        // icon.
        if (syncItem.hasStatus()) {
            super.getIconView().setSyncIcon(syncItem.getIconResource());
            super.getIconView().setSyncIconVisibility(View.VISIBLE);
        } else {
            super.getIconView().setSyncIconVisibility(View.GONE);
        }

    }
}
