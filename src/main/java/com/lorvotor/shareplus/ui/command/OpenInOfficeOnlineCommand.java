/*
 * Opens the current item's online address in the in-app web viewer. The address is whatever the
 * share logic's getSourceName returns for the item.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.WebViewerActivity;

public class OpenInOfficeOnlineCommand extends BaseCommand implements SharePointItemCommand {

    /**
     * Set through setItem before execute2. The address is derived from it at execution time.
     */
    private SharePointItem item;

    @Override
    public String getTitle(Resources resources) {
        return "Open in Office Online";
    }

    @Override
    public CommandType getType() {
        return CommandType.OpenMSOfficeOnline;
    }

    @Override
    public void execute2(CommandContext commandContext) {
        Context app = commandContext.getContext();
        Intent intent = new Intent(app, WebViewerActivity.class);
        // When the address is null the extra is still set. Callers use isAvailable first to avoid
        // that case.
        String url = getOnlineUrl(item);
        intent.putExtra("TargetUrl", url);
        app.startActivity(intent);
    }

    @Override
    public void setItem(SharePointItem item) {
        this.item = item;
    }

    /**
     * Lets callers offer the command only when the item has an online address.
     */
    public static boolean isAvailable(SharePointItem item) {
        return getOnlineUrl(item) != null;
    }

    private static String getOnlineUrl(SharePointItem item) {
        return AppServices.getInstance().getShareLogic().getSourceName(item);
    }
}
