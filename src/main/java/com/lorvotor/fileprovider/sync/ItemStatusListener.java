/*
 * Told about an item whose status has changed, together with a boolean flag.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.fileprovider.core.storage.PendingItem;

public interface ItemStatusListener {
	void onItemStatusChanged(PendingItem item, boolean connectivityRestored);
}
