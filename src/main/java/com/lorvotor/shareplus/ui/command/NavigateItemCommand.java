/*
 * Opens an item by URI with an optional argument through ItemOpener. It has no menu title, and
 * both values must be set before it executes.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.ui.util.ItemOpener;

public final class NavigateItemCommand extends BaseCommand {

    private String uri;
    private String argument;

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public CommandType getType() {
        return CommandType.NavigateItem;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    @Override
    public void execute2(CommandContext commandContext) {
        // Both values come from the setters. CommandRouter fills them from an sp-key URI and its
        // query.
        ItemOpener.openItem(uri, argument, commandContext);
    }
}
