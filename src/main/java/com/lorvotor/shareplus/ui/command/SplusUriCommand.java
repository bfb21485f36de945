/*
 * Handles app-scheme links by their action. A null action, "view" or "viewdocument" loads the
 * linked object in the background and runs the matching command. "search" opens the search screen,
 * optionally scoped to a loaded library, but only while the cache configuration is enabled. Any
 * other action shows an unknown-link error. Commands started from here inherit this command's
 * back-stack setting, except the document viewer.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.xmlparse.UriUtils;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.ObjectOpenTask;

import java.net.URI;
import java.net.URISyntaxException;

public final class SplusUriCommand extends FragmentCommand {

    /**
     * Set through setUri before execute2. Every branch reads its action and query parameters from
     * it.
     */
    private Uri uri;

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public CommandType getType() {
        return CommandType.SplusUri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void execute2(CommandContext commandContext) {
        String action = UriUtils.getAction(uri);
        // A link with no action follows the same path as "view" until the object is loaded.
        if (action == null || action.equals("view") || action.equals("viewdocument")) {
            openDocumentOrView(commandContext);
        } else {
            // For example, a "search" link while the cache configuration is disabled falls through
            // to the unknown-link error.
            if (ConfigHolder.getInstance().getCacheConfig().isEnabled() && "search".equals(action)) {
                executeSearch(commandContext);
            } else {
                Dialogs.showErrorCode(commandContext.getContext(), ErrorType.UNKNOWN_SPLUS_URI, R.string.unknown_splus_url);
            }
        }
    }

    private void openDocumentOrView(final CommandContext commandContext) {
        // A null result means the link cannot be converted to an http address, so nothing is
        // loaded.
        final URI target = UriUtils.toHttpUri(uri);
        final Context context = commandContext.getContext();
        if (target == null) {
            Dialogs.showErrorCode(context, ErrorType.INVALID_SPLUS_URI, R.string.invalid_splus_uri);
            return;
        }

        new ObjectOpenTask<ColumnInfo>(commandContext, target, ColumnInfo.class) {
            @Override
            protected void onObjectLoaded(ColumnInfo candidate) {
                // The action is read again here because the callback runs after loading, and by
                // then a null action selects the last branch.
                String action = UriUtils.getAction(uri);
                CommandRegistry registry = CommandRegistry.getInstance();
                if ("view".equals(action)) {
                    // createFallback is used only for "view"; a link with no action uses forItem
                    // below.
                    Command command = registry.createFallback(candidate);
                    if (command == null)
                        showOpenInBrowser(ErrorType.GENERIC_ERROR, context.getString(R.string.unsupported_object));
                    else {
                        applyBackStack(command);
                        command.execute2(commandContext);
                    }
                } else if ("viewdocument".equals(action)) {
                    // Only a SharePointItem whose isDocumentType is true passes. Any other loaded
                    // object gets the not-a-document error.
                    boolean isDocument = candidate instanceof SharePointItem && ((SharePointItem) candidate).isDocumentType();
                    if (!isDocument)
                        Dialogs.showErrorCode(context, ErrorType.ELEMENT_IS_NOT_DOCUMENT, R.string.error_viewdocument_element_is_not_document);
                    else {
                        // The viewer gets the item directly, and its back-stack flag is not
                        // touched.
                        ViewDocumentCommand command = (ViewDocumentCommand) registry.create(CommandType.ViewDocument);
                        command.setItem((SharePointItem) candidate);
                        command.execute2(commandContext);
                    }
                } else {
                    Command command = registry.forItem(candidate);
                    if (command == null)
                        showOpenInBrowser(ErrorType.GENERIC_ERROR, context.getString(R.string.unsupported_object));
                    else {
                        applyBackStack(command);
                        command.execute2(commandContext);
                    }
                }
            }

            @Override
            protected void createFactory() {
                // Restarts from execute2, so the action is dispatched again and a new load task is
                // created.
                SplusUriCommand.this.execute2(commandContext);
            }
        }.execute();
    }

    /**
     * Copies this command's back-stack flag onto fragment commands. Other commands are left as
     * they are.
     */
    private void applyBackStack(Command command) {
        if (command instanceof FragmentCommand) {
            FragmentCommand navigate = (FragmentCommand) command;
            navigate.setAddToBackStack(isAddToBackStack());
        }
    }

    public void executeSearch(final CommandContext commandContext) {
        // The target is taken from the link itself first. When that fails, the "url" query
        // parameter is used as a fallback.
        URI target = UriUtils.toHttpUri(uri);
        if (target == null) {
            String url = UriUtils.getQueryParameter(uri, "url");
            if (url != null) {
                try {
                    target = new URI(url);
                } catch (URISyntaxException e) {
                    // After this error the target is still null, so the else branch below runs a
                    // search with no library.
                    Dialogs.showErrorCode(commandContext.getContext(), ErrorType.INVALID_SPLUS_URI, R.string.invalid_splus_uri);
                }
            }
        }

        if (target != null) {
            new ObjectOpenTask<SiteLibrary>(commandContext, target, SiteLibrary.class) {
                @Override
                protected void onObjectLoaded(SiteLibrary candidate) {
                    // The loaded library scopes the search.
                    runSearch(commandContext, candidate);
                }

                @Override
                protected void createFactory() {
                    // Restarts the whole link handling from execute2.
                    SplusUriCommand.this.execute2(commandContext);
                }
            }.execute();
        } else {
            runSearch(commandContext, null);
        }
    }

    private void runSearch(CommandContext commandContext, SiteLibrary library) {
        CommandRegistry registry = CommandRegistry.getInstance();
        // A missing "query" parameter gives a null query, and the search screen opens without one.
        String query = UriUtils.getQueryParameter(uri, "query");

        SearchCommand searchCommand = (SearchCommand) registry.create(CommandType.Search);
        searchCommand.setAddToBackStack(isAddToBackStack());
        // Calling search directly skips the site-count check in SiteDependentCommand.execute2.
        searchCommand.search(commandContext, library, query, 0);
    }

}
