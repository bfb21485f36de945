/*
 * Command that shows the documents screen by placing a DocumentsFragment through FragmentCommand.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.DocumentsFragment;

/**
 * Represents the action to view the documents
 */
public class ViewDocumentsCommand extends FragmentCommand {

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor.shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        // A new fragment is created on each execution, so no screen state carries over from an
        // earlier run.
        showFragment(new DocumentsFragment(), commandContext);
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewDocuments;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        // The menu label comes from the action_documents string.
        return r.getString(R.string.action_documents);
    }
}
