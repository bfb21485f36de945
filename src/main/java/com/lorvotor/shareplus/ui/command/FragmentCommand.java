/*
 * Base for commands that show a fragment through the command context. Each fragment is pushed onto
 * the back stack only when addToBackStack was set beforehand.
 */
package com.lorvotor.shareplus.ui.command;

import android.support.v4.app.Fragment;

public abstract class FragmentCommand extends BaseCommand {

    /**
     * Defaults to false and is read at navigate time, so it must be set before the command
     * executes.
     */
    private boolean addToBackStack;

    protected final void showFragment(Fragment fragment, CommandContext commandContext) {
        showFragmentWithTag(fragment, null, commandContext);
    }

    protected final void showFragmentWithTag(Fragment fragment, String tag, CommandContext commandContext) {
        commandContext.navigate(fragment, tag, addToBackStack);
    }

    public final void setAddToBackStack(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
    }

    public final boolean isAddToBackStack() {
        return addToBackStack;
    }
}
