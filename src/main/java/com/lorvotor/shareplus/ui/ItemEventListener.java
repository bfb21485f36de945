/*
 * Callback for a changed field value, keyed by the field's description.
 */
package com.lorvotor.shareplus.ui;

public interface ItemEventListener {
	void onItemChanged(String fieldDescription, Object value);
}
