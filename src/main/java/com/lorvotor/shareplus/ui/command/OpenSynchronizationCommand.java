/*
 * Shows the synchronization screen, or leaves it when the host reports it as previewable. The
 * fragment is tagged "SynchronizationFragment", so the host can find it again by that tag.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.MainNavigator;
import com.lorvotor.shareplus.ui.SynchronizationFragment;

public class OpenSynchronizationCommand extends FragmentCommand {

    @Override
    public final CommandType getType() {
        return CommandType.OpenSynchronization;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        MainNavigator mainNavigator = commandContext.getHost();
        // When the host does not report the tagged fragment as previewable, a new fragment is
        // created and shown under the tag.
        if (!commandContext.getHost().isPreviewable("SynchronizationFragment")) {
            showFragmentWithTag(new SynchronizationFragment(), "SynchronizationFragment", commandContext);
        } else {
            // The canOpen result is not used; after the call the host navigates back.
            mainNavigator.canOpen("SynchronizationFragment");
            mainNavigator.goBack();
        }
    }

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.synchronization);
    }

}
