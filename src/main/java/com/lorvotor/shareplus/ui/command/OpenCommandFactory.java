/*
 * Builds the command that opens a shared item. An item whose label is a SharePoint key gets a
 * ViewDocument command from CommandFactory, pointed at the site and list named in the key's second
 * and third segments and at the URL in the second label. Any other item gets its command from
 * ItemUiFactory, keyed by the label with the second label as title.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.ui.ItemUiFactory;
import com.lorvotor.shareplus.field.SharedItem;
import com.lorvotor.utils.SpIdentifiers;

/**
 * TActivity must be an Activity that is also an ActivityResultRegistry. It is passed only to the
 * viewer factory.
 */
public final class OpenCommandFactory<TActivity extends Activity & ActivityResultRegistry> {
    private ItemUiFactory viewerFactory;
    private CommandFactory commands;

    public OpenCommandFactory(CommandFactory commands, ItemUiFactory viewerFactory) {
        this.commands = commands;
        this.viewerFactory = viewerFactory;
    }

    public Command createOpenCommand(SharedItem item, TActivity context) {
        final String key = item.getLabel();
        Command result;
        if (SpIdentifiers.isSpKey(key)) {
            final String siteName = SpIdentifiers.getSecondSegment(key);
            final String listName = SpIdentifiers.getThirdSegment(key);
            final String itemUrl = item.getLabel2();
            // The cast relies on CommandFactory returning a ViewDocumentCommand for
            // CommandType.ViewDocument.
            final ViewDocumentCommand viewCommand = (ViewDocumentCommand) this.commands.create(CommandType.ViewDocument);
            result = viewCommand;
            viewCommand.setSource(siteName, listName, itemUrl);
        } else {
            final String title = item.getLabel2();

            result = viewerFactory.create(key, title, context);
        }
        return result;
    }
}
