/*
 * Runs a command only when the sync service knows at least one site. Otherwise it shows the sites
 * hub instead.
 */
package com.lorvotor.shareplus.ui.command;

import com.lorvotor.shareplus.api.ServiceLocator;

public abstract class SiteDependentCommand extends FragmentCommand {
    @Override
    public final void execute2(CommandContext commandContext) {
        // Sites are fetched on every execution, so the check reflects the current state.
        if (ServiceLocator.getSyncService().getSites().size() > 0) {
            doExecute(commandContext);
        } else {
            // The registry must return a FragmentCommand for ViewSitesHub, or this cast fails.
            FragmentCommand viewSitesCommand = (FragmentCommand) CommandRegistry
                    .getInstance().create(CommandType.ViewSitesHub);
            // Always pushed onto the back stack.
            viewSitesCommand.setAddToBackStack(true);
            viewSitesCommand.execute2(commandContext);
        }
    }

    protected abstract void doExecute(CommandContext commandContext);
}
