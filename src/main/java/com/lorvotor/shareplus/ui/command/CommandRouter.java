/*
 * Turns a URI or a file-provider item into the command that opens it. Identifiers recognised by
 * SpIdentifiers get a NavigateItem command carrying the URI and query. Any other URI is resolved
 * through the registered file provider, and the resulting item goes to routeElement. There it is
 * announced as a favorite update and handed to the item UI factory.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.ui.ItemUiFactory;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.SpIdentifiers;

public final class CommandRouter {

    /**
     * Used only for URIs that are sp keys.
     */
    private CommandFactory commandFactory;
    private ItemUiFactory fileBrowser;

    public CommandRouter(CommandFactory commandFactory, ItemUiFactory fileBrowser) {
        this.commandFactory = commandFactory;
        this.fileBrowser = fileBrowser;
    }

    public <TActivity extends Activity & ActivityResultRegistry> Command routeByUri(String uri, String query, TActivity activity) {
        if (SpIdentifiers.isSpKey(uri)) {
            // The cast holds only if the factory returns a NavigateItemCommand for this type.
            NavigateItemCommand command = (NavigateItemCommand) commandFactory.create(CommandType.NavigateItem);
            command.setUri(uri);
            command.setArgument(query);
            return command;
        }

        FPItem item;
        try {
            item = FileProviderRegistry.getInstance().getProvider().getItem(uri);
        } catch (FPException e) {
            ExceptionLogger.logError("NavigationCommmandRouter", e);
            // Lookup failures are logged and yield null, so callers must handle a null command.
            return null;
        }
        return routeElement(item, activity);
    }

    public <TActivity extends Activity & ActivityResultRegistry> Command routeElement(FPItem element, TActivity activity) {
        // Published for every routed element, folders included, before any command is built.
        ApiRegistry.getInstance().getHelper().publish("FileProvider::FavoriteUpdate", element);
        if (element.isFolder())
            return fileBrowser.create(element);
        else
            return fileBrowser.create(element.getId(), element.getLabel2(), activity);
    }
}
