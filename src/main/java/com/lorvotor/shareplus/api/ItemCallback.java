package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.SharePointItem;

/**
 * Represents a handler interface which observes processing of an individual item.
 */
public interface ItemCallback {
    /**
     * Executes when an item has been processed.
     * @param item - the item processed
     */
    void onItem(SharePointItem item);
}
