/*
 * Notified per SharePointItem added or removed; registered through DataManager.addItemObserver.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.SharePointItem;

public interface ItemObserver {
    void onItemAdded(SharePointItem item);
    
    void onItemRemoved(SharePointItem item);
}
