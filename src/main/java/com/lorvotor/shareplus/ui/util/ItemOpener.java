package com.lorvotor.shareplus.ui.util;

import android.content.Context;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.ContentTypeProvider;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;

public final class ItemOpener {

    public static void openItem(String key, String title, final CommandContext commandContext) {
        final Context context = commandContext.getContext();
        // The progress title is open_progress_title with the item title filled in.
        BusyTaskDialog.showProgress(context, new BusyTaskDialog.TaskCallback() {
            // Written in runInBackground and read in onSuccess. It stays null when no item matches
            // the key.
            private ColumnInfo found;

            @Override
            public void runInBackground() throws DataManagerException {
                DataManager dm = ServiceLocator.getSyncService();
                found = dm.lookupByKey(key, new SyncMode());
                if (found instanceof ContentTypeProvider) {
                    ContentTypeProvider item = ((ContentTypeProvider) found);
                    // An item whose key is pinned is also passed to addFavorite before it is
                    // opened.
                    if (dm.isFavorite(item.getLabel())) {
                        dm.saveFavorite(item.getFavoriteItem());
                    }
                }
            }

            @Override
            public void onSuccess() {
                // A null result means the key did not resolve. That is a different error from a
                // found item with no registered command.
                if (found == null) {
                    Dialogs.showErrorCode(context, ErrorType.GENERIC_ERROR_NO_REPORT, R.string.item_unreachable_error);
                } else {
                    Command cmd = CommandRegistry.getInstance().forItem(found);
                    if (cmd == null) {
                        Dialogs.showErrorCode(context, ErrorType.GENERIC_ERROR, R.string.unsupported_object);
                    } else {
                        cmd.execute2(commandContext);
                    }
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(DataManagerException exception) {
                Dialogs.showErrorAlert(context, exception.getLocalizedMessage(), android.R.string.ok, ErrorType.GENERIC_ERROR, null, null);
            }
        }, context.getResources().getString(R.string.open_progress_title, title));
    }

}
