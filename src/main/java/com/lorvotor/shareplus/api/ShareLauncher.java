/*
 * Starts user-facing actions on an item: opening it, showing its detail through a CommandContext,
 * and sharing it. canShare returns a yes-or-no answer for a list and content type.
 */
package com.lorvotor.shareplus.api;

import android.content.Context;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.command.CommandContext;

public interface ShareLauncher {
    void openItem(Context context, SharePointItem item);
    
    void showItemDetail(CommandContext m, SharePointItem item);

    void shareItem(Context context, ContentType type, SpList selected, String name, int id, String extra);

    boolean canShare(SpList item, ContentType contentType);
}
