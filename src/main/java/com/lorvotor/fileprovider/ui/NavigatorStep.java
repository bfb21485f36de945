/*
 * Shows an ItemsNavigatorFragment for the FPItem given to the constructor. It uses
 * FragmentCommand's showFragmentWithTag with the fixed tag "FPItemsNavigatorFgmnt". Both getTitle
 * and getType return null.
 */
package com.lorvotor.fileprovider.ui;

import android.content.res.Resources;

import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.FragmentCommand;

public final class NavigatorStep extends FragmentCommand {

    private FPItem provider;

    public NavigatorStep(FPItem provider) {
        this.provider = provider;
    }

    @Override
    public void execute2(CommandContext listener) {

        ItemsNavigatorFragment navFragment = ItemsNavigatorFragment.newInstance(provider);

        showFragmentWithTag(navFragment, "FPItemsNavigatorFgmnt", listener);
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public CommandType getType() {
        return null;
    }
}
