/*
 * Command that shows the home screen by placing a HomeFragment through FragmentCommand.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.HomeFragment;

public class ViewHomeCommand extends FragmentCommand {

    /*
     * (non-Javadoc)
     *
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewHome;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor
     * .shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        // Each run creates a new HomeFragment, so nothing from an earlier visit to the home screen
        // is reused here.
        showFragment(new HomeFragment(), commandContext);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.view_home);
    }

}
