/*
 * Shows the detail view for one SharePoint item by delegating the display to the preferences
 * object from AppServices. It then reports an item-type event and records the item's site library.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.utils.ItemSaver;

/**
 * Command to view the details of an item.
 */
public class ViewItemDetailCommand extends FragmentCommand implements SharePointItemCommand {

    /**
     * Must be set through setItem before execute2, which reads its site and content type.
     */
    private SharePointItem document;

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewItemDetail;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor.shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        AppServices.getInstance().getPreferences().showItemDetail(commandContext, document);
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "View Item Detail", ContentTypes.getTypeName(document));
        // Passes null for the item, unlike ViewDocumentCommand, which passes the opened document.
        ItemSaver.saveItemWithList(document.getSite().getSiteLibrary(), null);
    }

    /*
     * (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.SharePointItemCommand#setItem(com.lorvotor.shareplus.field.SharePointItem)
     */
    @Override
    public final void setItem(SharePointItem item) {
        this.document = item;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.lorvotor.shareplus.ui.command.Command#getTitle(android.content
     * .res.Resources)
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.view_item_detail);
    }
}
