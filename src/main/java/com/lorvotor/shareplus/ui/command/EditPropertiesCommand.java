/*
 * Opens the set item for editing through the app preferences' openItem, logs an Edit Item
 * analytics event, and saves the item together with its site's library through ItemSaver, in that
 * order.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.utils.ItemSaver;

public class EditPropertiesCommand extends FragmentCommand
		implements SharePointItemCommand {

	private SharePointItem item;

	@Override
	public final String getTitle(Resources res) {
		return res.getString(R.string.edit_properties);
	}

	@Override
	public final CommandType getType() {
		return CommandType.EditItem;
	}

	@Override
	public final void execute2(CommandContext ctx) {
		AppServices.getInstance().getPreferences().openItem(ctx.getContext(), this.item);
				
		SharePlusApplication.getUtilsManager().sendEvent(
                "Item Type", "Edit Item", ContentTypes.getTypeName(this.item));
		
		// The item must have a site here, since getSite is called on it without a check.
		ItemSaver.saveItemWithList(this.item.getSite().getSiteLibrary(), this.item);
	}

	@Override
	public final void setItem(SharePointItem item) {
		this.item = item;
	}
}
