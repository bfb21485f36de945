/*
 * Starts AddOneDriveForBusinessActivity from the context the command runs in. The command holds no
 * state of its own, so every copy behaves the same.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.AddOneDriveForBusinessActivity;

/**
 * Opens the screen for adding a OneDrive for Business account.
 */
public final class AddOneDriveForBusinessCommand extends BaseCommand {

    @Override
    public final String getTitle(final Resources res) {
        return res.getString(R.string.onedrive_for_business);
    }

    @Override
    public final CommandType getType() {
        return CommandType.AddOneDriveForBusiness;
    }

    @Override
    public final void execute2(final CommandContext context) {
        Context ctx = context.getContext();
        // A plain startActivity is used, so no result comes back, unlike AddSiteCommand.
        Intent intent = new Intent(ctx, AddOneDriveForBusinessActivity.class);
        ctx.startActivity(intent);
    }
}
