/*
 * Opens AddSiteActivity so that its result is delivered to the fragment given through setFragment,
 * which must be set before execute2 runs.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.AddSiteActivity;

public class AddSiteCommand extends BaseCommand {

    private Fragment fragment;

    @Override
    public final CommandType getType() {
        return CommandType.AddSite;
    }

    @Override
    public final void execute2(final CommandContext context) {
        Context ctx = context.getContext();
        Intent intent = new Intent(ctx, AddSiteActivity.class);
        // The fragment, not the context, starts the activity, so the fragment receives request
        // code 1 in its result callback; the context is only used to build the intent.
        fragment.startActivityForResult(intent, 1);
    }

    public final void setFragment(final Fragment value) {
        fragment = value;
    }

    @Override
    public final String getTitle(final Resources res) {
        return res.getString(R.string.action_add_site);
    }
}
