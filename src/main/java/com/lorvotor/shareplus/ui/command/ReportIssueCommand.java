/*
 * Reports an issue by calling the core error handler's onError with no error object. It has a menu
 * title from resources.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.shareplus.R;

public class ReportIssueCommand extends BaseCommand {

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.report_issue);
    }

    @Override
    public final CommandType getType() {
        return CommandType.ReportIssue;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        // The handler receives null as its argument.
        CoreRegistry.getInstance().getErrorHandler().onError(null);
    }
}
