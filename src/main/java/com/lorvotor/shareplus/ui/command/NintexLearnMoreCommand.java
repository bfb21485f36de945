/*
 * Opens a fixed web page in an external viewer through an ACTION_VIEW intent. It has no menu
 * title.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

public class NintexLearnMoreCommand extends BaseCommand {

    @Override
    public final String getTitle(Resources resources) {
        return null;
    }

    @Override
    public final CommandType getType() {
        return CommandType.NintexLearnMore;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example"));
        // The new-task flag lets the start succeed even when the command context is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        commandContext.getContext().startActivity(intent);
    }
}
