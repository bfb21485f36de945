/*
 * Adds to ProcessingListener a callback that DetailButtonCell calls when a cell's detail button is
 * pressed for a SharePointItem.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.field.SharePointItem;

public interface CellDetailListener extends ProcessingListener {
    void onDetailSelected(SharePointItem item);
}
