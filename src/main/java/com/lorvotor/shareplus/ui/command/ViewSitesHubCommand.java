/*
 * Command that lists the available sites by placing a new SitesHubFragment through
 * FragmentCommand.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.SitesHubFragment;

/**
 * Displays the available SharePoint sites
 */
public class ViewSitesHubCommand extends FragmentCommand {

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor.shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        // A fresh fragment is made on each execution. The command holds no state, so it needs no
        // setup before execute2.
        showFragment(new SitesHubFragment(), commandContext);
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewSitesHub;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.action_sites);
    }
}
