/*
 * Shows the items of a list or folder in a ListItemsFragment, taking the list and the folder item
 * from setItem calls. Its title depends on whether that item is a folder.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.FolderContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.ListItemsFragment;

/**
 * Represents the "Show replies for document" command.
 */
public class ViewListCommand extends FragmentCommand implements ItemAware, SharePointItemCommand {

    private SharePointItem document;

    private SpList folder;

    @Override
    public final void execute2(CommandContext commandContext) {
        ListItemsFragment rep = new ListItemsFragment();
        rep.setSyncList(folder);
        rep.setFolder(document);
        showFragmentWithTag(rep, "View List Items", commandContext);
    }

    @Override
    public final CommandType getType() {
        return CommandType.ViewList;
    }

    @Override
    public final void setItem(SpList list) {
        this.folder = list;
    }

    @Override
    public final void setItem(SharePointItem item) {
        this.document = item;
        // The list follows the item's site, or becomes null when the item is null. Whichever
        // setItem call comes last decides the list.
        this.folder = document != null ? document.getSite() : null;
    }

    @Override
    public final String getTitle(Resources r) {

        // A folder item gives open_folder, and any other item, or no item, gives view_replies.
        return document != null && document.getContentType() instanceof FolderContentType?
                r.getString(R.string.open_folder):
                r.getString(R.string.view_replies);
    }
}
