package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.field.SyncChange;

/**
 * Interface representing a listener for the item click event
 * */
public interface ItemSelectionListener {
    /**
     * Handles the onSelect event
     * @param item the selected item
     */
    void onItemSelected(SyncChange item);
}
