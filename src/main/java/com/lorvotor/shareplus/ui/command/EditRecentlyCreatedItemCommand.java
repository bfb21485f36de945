/*
 * Reopens a pending created item in AddItemActivity so its fields can be edited. It reads the
 * download item of the SyncItem set through setPendingUpdate. It then passes the list URL, content
 * type, folder path, local id and serialized field values as intent extras.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.ui.AddItemActivity;
import com.lorvotor.utils.FieldValues;

public class EditRecentlyCreatedItemCommand extends FragmentCommand {

	private SyncItem pendingUpdate;

	public final void setPendingUpdate(SyncItem pendingUpdate) {
		this.pendingUpdate = pendingUpdate;
	}

	@Override
	public final String getTitle(Resources res) {
		return res.getString(R.string.add_item);
	}

	@Override
	public final CommandType getType() {
		return CommandType.EditRecentlyCreatedItem;
	}

	@Override
	public final void execute2(CommandContext ctx) {
		final Context context = ctx.getContext();
		final ListItemUpdate item = pendingUpdate
				.getDownloadItem();
		// With no download item the command only logs and returns, so no activity opens.
		// pendingUpdate itself must still be non-null, or the call above throws.
		if (item == null) {
			Log.e("EditRecentlyCreatedItem",
					"This command requires a item PU not null");
			return;
		}
		Intent addItemIntent = new Intent(context, AddItemActivity.class);
		addItemIntent.putExtra("ListName",
				pendingUpdate.getRemoteUrl());
		addItemIntent.putExtra("ContentTypeId",
				item.getContentTypeId());
		addItemIntent.putExtra("FolderPath",
				item.getFileName());
		addItemIntent.putExtra("PendingUpdateID",
				pendingUpdate.getLocalId());
		// The field map is sent as the single string made by FieldValues.serializeMap, so the
		// receiving activity must read it in that format.
		addItemIntent.putExtra("InitialAttributes",
				FieldValues.serializeMap(item.getFieldValues()));
		context.startActivity(addItemIntent);
	}
}
