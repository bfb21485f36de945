/*
 * Command that is given the SharePoint item it acts on through setItem.
 */
package com.lorvotor.shareplus.ui.command;

import com.lorvotor.shareplus.field.SharePointItem;

public interface SharePointItemCommand extends Command {
	void setItem(SharePointItem item);
}
