/*
 * Command that shows the favorites screen; each execution places a new FavoritesFragment through
 * showFragment, and the title comes from the action_favorites string.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.FavoritesFragment;

public final class ViewFavoritesCommand extends FragmentCommand {
    @Override
    public String getTitle(Resources r) {
        return r.getString(R.string.action_favorites);
    }

    @Override
    public CommandType getType() {
        return CommandType.ViewFavorites;
    }

    @Override
    public void execute2(CommandContext commandContext) {
        showFragment(new FavoritesFragment(), commandContext);
    }
}
