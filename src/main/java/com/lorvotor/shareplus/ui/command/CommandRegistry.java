package com.lorvotor.shareplus.ui.command;

import android.view.Menu;
import android.view.MenuItem;

import com.lorvotor.fileprovider.ui.OneDriveNavigator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.BaseWebNode;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.DocumentContentType;
import com.lorvotor.shareplus.field.Labeled;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.ViewItem;
import com.lorvotor.shareplus.ui.BaseContentFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of commands. Commands are stateful, so each request returns a copy
 * of the registered instance.
 */
public final class CommandRegistry implements CommandFactory {

    /**
     * These are prototypes only. create returns a copy, so per-call state set on one command never
     * reaches the shared instance.
     */
    private static final Map<CommandType, Command> COMMANDS;
    private static final CommandRegistry INSTANCE = new CommandRegistry();

    static {
        // Built as an anonymous HashMap subclass with an instance initializer. Only one instance
        // is kept per type, and a later put for the same type would replace the earlier one.
        Map<CommandType, Command> map = new HashMap<CommandType, Command>() {
            {
                put(CommandType.ViewHome, new ViewHomeCommand());
                put(CommandType.ViewSitesHub, new ViewSitesHubCommand());
                put(CommandType.ViewWebHome, new ViewWebHomeCommand());
                put(CommandType.ViewList, new ViewListCommand());
                put(CommandType.Search, new SearchCommand());
                put(CommandType.ViewItemDetail, new ViewItemDetailCommand());
                put(CommandType.EditItem, new EditPropertiesCommand());
                put(CommandType.EditRecentlyCreatedItem, new EditRecentlyCreatedItemCommand());
                put(CommandType.ViewDocument, new ViewDocumentCommand());
                put(CommandType.ViewDocumentSync, new ViewDocumentSyncCommand());
                put(CommandType.AddSite, new AddSiteCommand());
                put(CommandType.OpenSynchronization, new OpenSynchronizationCommand());
                put(CommandType.NavigateToURIElement, new NavigateToUriCommand());
                put(CommandType.AboutSharePlus, new AboutCommand());
                put(CommandType.ReportIssue, new ReportIssueCommand());
                put(CommandType.SplusUri, new SplusUriCommand());
                put(CommandType.ViewWebContent, new ViewWebContentCommand());
                put(CommandType.CheckIn, new CheckInCommand());
                put(CommandType.CheckOut, new CheckOutCommand());
                put(CommandType.DiscardCheckOut, new DiscardCheckOutCommand());
                put(CommandType.DeleteItem, new DeleteItemCommand());
                put(CommandType.Subscribe, new SubscribeCommand());
                put(CommandType.KeepOnDevice, new KeepOnDeviceCommand());
                put(CommandType.RemoveFromDevice, new RemoveFromDeviceCommand());
                put(CommandType.AddItem, new AddItemCommand());
                put(CommandType.AddFolder, new AddFolderCommand());
                put(CommandType.ReplaceDocument, new ReplaceDocumentCommand());
                put(CommandType.SendFeedback, new SendFeedbackCommand());
                put(CommandType.ViewDocuments, new ViewDocumentsCommand());
                put(CommandType.ViewFavorites, new ViewFavoritesCommand());
                put(CommandType.AddOneDriveForBusiness, new AddOneDriveForBusinessCommand());
                put(CommandType.DeleteOneDriveForBusiness, new DeleteOneDriveForBusinessCommand());
                put(CommandType.OpenMySite, new OneDriveNavigator());
                put(CommandType.NavigateItem, new NavigateItemCommand());
                put(CommandType.EditNintexTask, new EditNintexTaskCommand());
                put(CommandType.NintexLearnMore, new NintexLearnMoreCommand());
                put(CommandType.OpenMSOfficeOnline, new OpenInOfficeOnlineCommand());

            }
        };
        // Read-only after static init, so any later put throws UnsupportedOperationException.
        COMMANDS = Collections.unmodifiableMap(map);
    }

    private CommandRegistry() {
    }

    /**
     * Gets an instance of {@link CommandRegistry}.
     *
     * @return Type {@link CommandRegistry}
     */
    public static CommandRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Create new instance for a command as target using a command type
     * specifier.
     *
     * @param type Provide the command type to create it.
     * @return Type Command which was requested to create.
     */
    @Override
    public <T extends Command> T create(final CommandType type) {
        // An unregistered type falls back to whatever is registered for None.
        Command c = COMMANDS.get(type);
        if (c == null) {
            c = COMMANDS.get(CommandType.None);
        }
        if (c == null) {
            return null;
        }
        // This cast should never fail
        try {
            //noinspection unchecked
            return (T) c.copy();
        } catch (CloneNotSupportedException ex) {
            // Wrapped so callers need not handle the checked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates the commands for the given view items.
     *
     * @param list The view items.
     * @param host The content fragment, or null.
     * @return Type {@link java.util.List} containing the commands for the items.
     */
    public List<Command> createForItems(final List<ViewItem> list, final BaseContentFragment<?> host) {
        List<Command> commands = new ArrayList<Command>();

        // Commands are returned in the same order as the input list. Each wrapper value must be a
        // SharePointItem, or the cast throws.
        for (ViewItem n : list) {
            final Command command = create(n.getView());
            SharePointItem item = (SharePointItem) n.getWrapper().getSite();
            // A command may implement several of these interfaces, and each applicable setter is
            // called.
            if (command instanceof SharePointItemCommand) {
                SharePointItemCommand ct2 = (SharePointItemCommand) command;
                ct2.setItem(item);
            }
            if (command instanceof ItemAware) {
                ItemAware ia = (ItemAware) command;
                // ItemAware commands receive the item's site, not the item itself.
                ia.setItem(item.getSite());
            }
            // Picker listeners are notified only when a host fragment is given.
            if (host != null && command instanceof ItemPickerListener) {
                ItemPickerListener ipl = (ItemPickerListener) command;
                ipl.onItemPicked(host);
            }
            commands.add(command);
        }
        return commands;
    }

    /**
     * Gets a command for the view of the specified item.
     *
     * @param item The item.
     * @return Command
     */
    public Command forItem(final ColumnInfo item) {
        // Resolution order is document, web node, then the content type's default view. An
        // unresolved item goes to createFallback.
        SharePointItemCommand command = null;
        if (item instanceof SharePointItem) {
            SharePointItem sp = (SharePointItem) item;
            if (sp.getContentType() instanceof DocumentContentType) {
                command = (SharePointItemCommand) create(CommandType.ViewDocument);
            } else if (sp.getContentType() instanceof BaseWebNode) {
                command = (SharePointItemCommand) create(CommandType.ViewWebContent);
            } else if (sp.getContentType() != null) {
                CommandType type = sp.getContentType().getDefaultView();
                if (type != null) {
                    // The default view's command must implement SharePointItemCommand, or this cast
                    // throws.
                    command = (SharePointItemCommand) create(type);
                }
            }
        }
        if (command != null) {
            command.setItem((SharePointItem) item);
        } else {
            return createFallback(item);
        }
        return command;
    }

    /**
     * Creates a fallback command for an item, used when no content type specific
     * command can be resolved.
     *
     * @param item The list item.
     * @return Type {@link Command}
     */
    public Command createFallback(final ColumnInfo item) {
        Command command = null;
        if (item instanceof SharePointItem) {
            //The folder case...
            SharePointItem sPI = (SharePointItem) item;

            Command cmd;

            // A folder that is not a folder content type opens as a list. Everything else opens
            // its detail view.
            if (sPI.isFolder() && !sPI.isFolderType()) {
                SharePointItemCommand command2 = ((SharePointItemCommand) create(CommandType.ViewList));
                cmd = command2;
            } else {
                SharePointItemCommand command2 = ((SharePointItemCommand) create(CommandType.ViewItemDetail));
                cmd = command2;
            }

            command = cmd;
            ((SharePointItemCommand) command).setItem(sPI);
        } else if (item instanceof SiteLibrary) {
            ViewWebHomeCommand command2 = (ViewWebHomeCommand) create(CommandType.ViewWebHome);
            command = command2;
            command2.setPage((SiteLibrary) item);
        } else if (item instanceof SpList) {

            ViewListCommand command2 = (ViewListCommand) create(CommandType.ViewList);
            command = command2;
            command2.setItem((SpList) item);
        }
        return command;
    }

    /**
     * Performs initial configuration of commands for a menu and hides the refresh action.
     *
     * @param menu   An instance of {@link android.view.Menu} containing the menu item action definitions.
     * @param parent The list whose state is used to configure the menu.
     */
    public static void updateMenu(final Menu menu, final SpList parent) {
        // Favorite actions are configured as for a list with no selected item, and refresh is
        // always hidden.
        applyMenuState(menu, parent, null);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        if (refresh != null) {
            refresh.setVisible(false);
        }
    }

    /**
     * Updates the state of the command menu actions.
     *
     * @param menu     An instance of {@link android.view.Menu} containing the menu item action definitions.
     * @param node     The list whose state is used to configure the menu.
     * @param item     The related item whose state is used to configure the menu.
     * @param isOnline Whether the refresh action is enabled.
     */
    public static void updateMenuForItem(final Menu menu, final SpList node,
                                         final SharePointItem item, boolean isOnline) {
        // With an item present, both favorite actions end up hidden. Refresh stays visible but
        // follows isOnline.
        applyMenuState(menu, node, item);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        if (refresh != null) {
            refresh.setEnabled(isOnline);
        }
    }

    private static void applyMenuState(final Menu menu, final SpList parent,
                                       final SharePointItem item) {
        updateDeviceActions(menu, parent);
        updateFavoriteActions(menu, parent, item != null);
    }

    private static void updateDeviceActions(final Menu menu, final SpList parent) {
        MenuItem keep = menu.findItem(R.id.action_keep_on_device);
        MenuItem remove = menu.findItem(R.id.action_remove_from_device);
        if (remove != null && keep != null) {
            // parent must be non-null whenever both device actions exist in the menu.
            boolean isKept = ServiceLocator.getSyncService().hasListStats(parent.getName());
            keep.setVisible(!isKept);
            remove.setVisible(isKept);
        }
    }

    /**
     * Updates the state of the favorite menu actions.
     *
     * @param menu    An instance of {@link Menu} containing the menu item action definitions.
     * @param labeled The current node whose state is used to configure the menu.
     * @param shown   Whether both favorite actions are hidden.
     */
    public static void updateFavoriteActions(final Menu menu, final Labeled labeled, boolean shown) {
        MenuItem add = menu.findItem(R.id.action_favorite_add);
        MenuItem remove = menu.findItem(R.id.action_favorite_remove);
        if (add != null && remove != null) {
            // A null node hides both favorite actions.
            boolean hasNode = labeled != null;
            boolean pinned = hasNode && ServiceLocator.getSyncService().isFavorite(labeled.getLabel());
            // Example: with shown false and pinned true, only "remove" is visible. With pinned
            // false, only "add" is visible.
            add.setVisible(hasNode && !shown && !pinned);
            remove.setVisible(hasNode && !shown && pinned);
        }
    }
}
