/*
 * Opens the target of a SyncChange. A name that SpIdentifiers does not accept as a key is treated
 * as a local file and goes to FileOpenStep with its local path. Otherwise the sync item is looked
 * up. Depending on edit mode, it is opened as a recently created item to edit, as item detail, or
 * as a synced document, the last one possibly after a read-only confirmation. Each path that opens
 * something runs a command or step against the CommandContext given at construction.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.EditRecentlyCreatedItemCommand;
import com.lorvotor.shareplus.ui.command.ViewDocumentSyncCommand;
import com.lorvotor.shareplus.ui.command.ViewItemDetailCommand;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.fileprovider.ui.FileOpenStep;
import com.lorvotor.utils.SpIdentifiers;

final class ItemOpener {

    private Activity activity;
    private CommandContext navigator;

    ItemOpener(Activity activity, CommandContext navigator) {
        this.activity = activity;
        this.navigator = navigator;
    }

    void open(SyncChange change) {

        if (!SpIdentifiers.isSpKey(change.getName())) {
            showFile(change.getName(), change.getLocalPath());
        } else {
            EditMode mode = change.getEditMode();
            // A missing sync item ends the call with nothing opened.
            SyncItem item = ServiceLocator.getSyncService().getSyncItem(change.getName());

            if (item != null) {
                DocumentReference document = item.getUploadItem();
                CommandRegistry registry = CommandRegistry.getInstance();
                // An added item with no upload document but a downloaded item opens the
                // recently-created-item editor, given the whole sync item as its pending update.
                if (mode == EditMode.Add && document == null &&
                        item.getDownloadItem() != null && item.getDownloadItem().getItem() != null) {
                    EditRecentlyCreatedItemCommand editCommand = (EditRecentlyCreatedItemCommand)
                            registry.create(CommandType.EditRecentlyCreatedItem);
                    editCommand.setPendingUpdate(item);
                    editCommand.execute2(navigator);
                } else {

                    // In edit mode a downloaded item takes priority over any document and returns
                    // early; without one, control falls through to the document check.
                    if (mode == EditMode.Edit) {

                        ListItemUpdate update = item.getDownloadItem();
                        if (update != null && update.getItem() != null) {
                            ViewItemDetailCommand detail = (ViewItemDetailCommand)
                                    registry.create(CommandType.ViewItemDetail);
                            detail.setItem(update.getItem());
                            detail.execute2(navigator);
                            return;
                        }
                    }

                    // Without an upload document nothing is opened.
                    if (document != null) {
                        openDocumentForMode(document, mode);
                    }
                }

            }
        }
    }

    private void openDocumentForMode(final DocumentReference document, EditMode mode) {
        // Edit mode opens the document directly with inPlace false; other modes first ask to
        // confirm read-only mode, and the callback then opens it with inPlace true.
        if (mode == EditMode.Edit) {
            openDocumentSync(document, false);
        } else {

            ConfirmCallback callback = new ConfirmCallback() {

                @Override
                public void onConfirm() {
                    openDocumentSync(document, true);
                }
            };

            Dialogs.showConfirmation(navigator.getContext(),
                    R.string.title_read_only_mode,
                    R.string.message_read_only_mode,
                    R.string.yes,
                    R.string.no,
                    callback);
        }
    }

    private void openDocumentSync(DocumentReference document, boolean inPlace) {
        ViewDocumentSyncCommand view = (ViewDocumentSyncCommand)
                CommandRegistry.getInstance().create(CommandType.ViewDocumentSync);
        view.setUri(document.getUri());
        view.setInPlace(inPlace);
        view.execute2(navigator);
    }

    private <TActivity extends Activity & ActivityResultRegistry> void showFile(String name, String path) {
        // The cast to the type variable is erased to Activity, so ActivityResultRegistry is not
        // checked here; the activity given to the constructor must implement it.
        FileOpenStep<TActivity> open = new FileOpenStep<TActivity>(name, path,
                (TActivity) activity);
        open.execute2(navigator);
    }
}
