/*
 * Sends feedback through the sharing configuration's default feedback flow, tagged with the
 * SendFeedback feedback type.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.features.FeedbackSettings.FeedbackType;

public class SendFeedbackCommand extends BaseCommand {

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.send_feedback);
    }

    @Override
    public final CommandType getType() {
        return CommandType.SendFeedback;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        // The command context supplies the context that the feedback flow runs in.
        ConfigHolder.getInstance().getSharingConfig().sendFeedbackDefault(commandContext.getContext(), FeedbackType.SendFeedback);
    }
}
