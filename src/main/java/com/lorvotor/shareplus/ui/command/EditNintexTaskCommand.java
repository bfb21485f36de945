/*
 * Opens the set item's Nintex task form in NintexTaskWebViewerActivity, then logs an Edit Item
 * analytics event and saves the item through ItemSaver. execute2 runs these three steps in that
 * order. setItem must be called first, since each step reads the item.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.impl.nintex.NintexTaskUrls;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.nintex.NintexTaskWebViewerActivity;
import com.lorvotor.utils.ItemSaver;

public class EditNintexTaskCommand extends BaseCommand
        implements SharePointItemCommand {
    private SharePointItem item;

    @Override
    public final CommandType getType() {
        return CommandType.EditNintexTask;
    }

    @Override
    public final void execute2(CommandContext ctx) {
        openTaskViewer(ctx);

        SharePlusApplication.getUtilsManager().sendEvent(
                "Item Type", "Edit Item", ContentTypes.getTypeName(this.item));

        ItemSaver.saveItem(this.item);
    }

    @Override
    public final String getTitle(Resources res) {
        return res.getString(R.string.edit_nintex_task);
    }

    @Override
    public final void setItem(final SharePointItem item) {
        this.item = item;
    }

    private void openTaskViewer(CommandContext commandContext) {
        final Context context = commandContext.getContext();
        // NintexTaskUrls builds the form URL from the item. The activity receives it under the
        // extra key TargetUrl, and the item title under Title.
        final String taskUrl = NintexTaskUrls.taskFormUrl(this.item);

        final Intent intent = new Intent(context, NintexTaskWebViewerActivity.class);
        intent.putExtra("TargetUrl", taskUrl);
        intent.putExtra("Title", this.item.getTitle());
        // startActivity only requests the launch, so the event and save in execute2 run without
        // waiting for the viewer.
        context.startActivity(intent);
    }

}
