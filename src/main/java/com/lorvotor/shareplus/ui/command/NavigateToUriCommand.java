/*
 * Loads the object behind a URI and query in the background, then runs the command the registry
 * assigns to that object. When no command exists for it, an unsupported-object error is shown with
 * an open-in-browser option.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.ui.util.ObjectOpenTask;

import java.net.URI;

public final class NavigateToUriCommand extends BaseCommand implements Command {

    private URI uri;
    private String query;

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.navigate_query_item_element_action);
    }

    @Override
    public CommandType getType() {
        return CommandType.NavigateToURIElement;
    }

    @Override
    public void execute2(final CommandContext commandContext) {
        // The task is generic over ColumnInfo, so onObjectLoaded receives the loaded object as
        // that type.
        new ObjectOpenTask<ColumnInfo>(commandContext, uri, ColumnInfo.class, query) {
            @Override
            protected void onObjectLoaded(ColumnInfo candidate) {
                Command factory = CommandRegistry.getInstance().forItem(candidate);
                // A null result from forItem means no command handles this object type.
                if (factory == null)
                    showOpenInBrowser(ErrorType.GENERIC_ERROR, commandContext.getContext().getString(R.string.unsupported_object));
                else
                    factory.execute2(commandContext);
            }

            @Override
            protected void createFactory() {
                // Re-runs this command from the start, which creates and executes a fresh load
                // task with the same URI and query.
                NavigateToUriCommand.this.execute2(commandContext);
            }


        }.execute();
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
