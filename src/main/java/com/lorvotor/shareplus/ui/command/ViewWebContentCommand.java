/*
 * Opens a SharePoint item in the in-app web viewer activity and then records the site library of
 * that item.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.WebViewerActivity;
import com.lorvotor.utils.ItemSaver;

/**
 * @see SharePointItemCommand
 */
public class ViewWebContentCommand extends BaseCommand  implements SharePointItemCommand {
    private SharePointItem document;
    @Override
    public final CommandType getType() {
        return CommandType.ViewWebContent;
    }
    @Override
    public final void execute2(CommandContext commandContext) {
        Context context = commandContext.getContext();
        Intent intent = new Intent(context, WebViewerActivity.class);
        // The address comes from the share logic's getDisplayName for the item and reaches the
        // viewer as the TargetUrl extra.
        String url = AppServices.getInstance().getShareLogic().getDisplayName(document);
        intent.putExtra("TargetUrl", url);
        context.startActivity(intent);
        // The item must be set before execute2, because its site is read after the activity has
        // been started.
        SpList site = document.getSite();
        ItemSaver.saveItemWithList(site.getSiteLibrary(), null);
    }
    @Override
    public final String getTitle(Resources r) {
        return r.getString(com.lorvotor.shareplus.R.string.intent_open_title);
    }
    @Override
    public final void setItem(SharePointItem item) {
        this.document = item;
    }
}
