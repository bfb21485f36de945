/*
 * Opens a list item's add, edit or view form in an in-app web viewer activity, implementing
 * ShareLauncher. Subclasses supply only the three target URLs. Each public entry point picks an
 * action number, gathers the list, label and title, and passes them to startNintex. startNintex
 * checks connectivity first. When offline it shows an error dialog chosen by the action instead of
 * starting the activity. The model string given at construction travels unchanged in every launch
 * intent.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import android.content.Context;
import android.content.Intent;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ShareLauncher;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.nintex.NintexWebViewerActivity;
import com.lorvotor.shareplus.ui.util.Dialogs;

public abstract class NintexActionHandler implements ShareLauncher
{
	private final ConnectivityCheck connectivity;
	private final String model;

	public NintexActionHandler(ConnectivityCheck connectivity, String model)
	{
		this.connectivity = connectivity;
		this.model = model;
	}

	/**
	 * Everything the viewer needs travels as intent extras: the site URL of the list's source
	 * item, the action number, the target URL, an optional SplusId, the title and the model.
	 */
	private void startNintex(Context context, SpList list, int actionId, String targetUrl, String splusId, String title)
	{
		if (!connectivity.isConnected())
		{
			Dialogs.showInfo(context, R.string.error, errorMessageFor(actionId));
		}
		else
		{
			Intent intent = new Intent(context, NintexWebViewerActivity.class);
			intent.putExtra("SiteUrl", list.getSiteLibrary().getSourceItem().getSiteUrl());
			intent.putExtra("NintexAction", actionId);
			intent.putExtra("TargetUrl", targetUrl);
			
			// Only the item-based actions pass a label here. Adding a new item passes null, so the
			// intent then carries no SplusId extra.
			if (splusId != null)
				intent.putExtra("SplusId", splusId);
			
			intent.putExtra("Title", title);
			intent.putExtra("model", model);
			context.startActivity(intent);
		}
	}

	@Override
	public final void showItemDetail(CommandContext commandCtx, SharePointItem item)
	{
		Context androidCtx = commandCtx.getContext();
		String targetUrl = previewUrl(item);
		// Action 2 is display, which also selects the view-offline message.
		int actionId = 2;
		SpList list = item.getSite();
		String splusId = item.getLabel();
		String title = item.getTitle();
		startNintex(androidCtx, list, actionId, targetUrl, splusId, title);
	}

	@Override
	public final void openItem(Context androidCtx, SharePointItem item)
	{
		String targetUrl = openUrl(item);
		// Action 1 is edit, which selects the edit-offline message when disconnected.
		int actionId = 1;
		SpList list = item.getSite();
		String splusId = item.getLabel();
		String title = item.getTitle();
		startNintex(androidCtx, list, actionId, targetUrl, splusId, title);
	}

	@Override
	public final void shareItem(Context androidCtx, ContentType type, SpList list, String rootFolder, int launcherId, String launcherName)
	{
		// rootFolder reaches the subclass as the part argument of newItemUrl.
		String targetUrl = newItemUrl(type, list, rootFolder);
		int actionId = 0;
		// A new item has no title yet, so the activity title is the localized add-item string.
		String activityTitle = androidCtx.getResources().getString(R.string.add_item);
		startNintex(androidCtx, list, actionId, targetUrl, null, activityTitle);
	}

	// action 0 adds an item, 1 edits it, 2 displays it
	private int errorMessageFor(int actionId)
	{
		int errorId;
		switch (actionId)
		{
			case 0:
				errorId = R.string.error_add_item_offline;
				break;
			case 1:
				errorId = R.string.error_edit_item_offline;
				break;
			// Any action other than 0 or 1, including 2, gets the view-offline message.
			default:
				errorId = R.string.error_view_item_offline;
		}

		return errorId;
	}

	protected abstract String previewUrl(SharePointItem item);

	protected abstract String newItemUrl(ContentType type, SpList list, String part);

	protected abstract String openUrl(SharePointItem item);
}
