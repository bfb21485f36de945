/*
 * Exposes the pending item that an upload is working on.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.fileprovider.core.storage.PendingItem;

public interface ItemHolder {
	PendingItem getItem();
}
