/*
 * Callback interface with one method, which is handed a BaseContentFragment of any content type.
 */
package com.lorvotor.shareplus.ui.command;

import com.lorvotor.shareplus.ui.BaseContentFragment;

public interface ItemPickerListener {
	void onItemPicked(BaseContentFragment<?> fragment);
}
