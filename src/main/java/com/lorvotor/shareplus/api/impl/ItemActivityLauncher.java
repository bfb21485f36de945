/*
 * Implements ShareLauncher with the app's own screens: showing detail swaps an ItemDetailFragment
 * into the command host, opening starts EditItemActivity, and sharing starts AddItemActivity with
 * the target list, content type, file, pending update and initial attributes passed as intent
 * extras.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.Context;
import android.content.Intent;

import com.lorvotor.shareplus.api.ShareLauncher;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.AddItemActivity;
import com.lorvotor.shareplus.ui.EditItemActivity;
import com.lorvotor.shareplus.ui.ItemDetailFragment;
import com.lorvotor.shareplus.ui.command.CommandContext;

public final class ItemActivityLauncher implements ShareLauncher {
    @Override
    public boolean canShare(SpList list, ContentType fileType) {
        // Every list and content type is accepted; nothing is checked.
        return true;
    }

    @Override
    public void showItemDetail(CommandContext context, SharePointItem item) {
        ItemDetailFragment detailsFragment = new ItemDetailFragment();
        detailsFragment.setItem(item);
        context.getHost().replaceFragment(detailsFragment, null);
    }

    @Override
    public void openItem(Context appContext, SharePointItem item) {
        Intent editItem = new Intent(appContext, EditItemActivity.class);
        // The list is identified by the item's site name under the ListName key, the same key
        // shareItem fills from the list name.
        editItem.putExtra("ListName", item.getSite().getName());
        editItem.putExtra("ItemID", item.getItemId());
        appContext.startActivity(editItem);
    }

    @Override
    public void shareItem(
            Context appContext, ContentType contentType,
            SpList list, String fileUri, int pendingId, String extAttrs) {
        Intent addItemIntent = new Intent(appContext, AddItemActivity.class);
        addItemIntent.putExtra("ListName", list.getName());
        addItemIntent.putExtra("ContentTypeId", contentType.getId());
        // The file URI travels under the FolderPath key, and the pending update id under
        // PendingUpdateID.
        addItemIntent.putExtra("FolderPath", fileUri);
        addItemIntent.putExtra("PendingUpdateID", pendingId);
        addItemIntent.putExtra("InitialAttributes", extAttrs);
        appContext.startActivity(addItemIntent);
    }
}
