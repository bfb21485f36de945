/*
 * Adds a new item to a folder. For a non-document content type it registers the item at once
 * through the preferences. For a document it asks the file picker for a local file, then checks
 * the sync service's cache for an item with the same name. If there is none, the file is moved
 * into the folder; if there is one and the user confirms overwrite, the existing item is
 * downloaded to the picked file's path. The setters must fill activity, folder, item, fileName
 * and, for documents, listener before execute2 runs, because the async callbacks read these fields
 * rather than their own parameters.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.FilePickerHelper;
import com.lorvotor.shareplus.ui.model.FileModel;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.FieldValues;

import java.io.File;
import java.util.Map;

public class AddItemCommand extends FragmentCommand implements CommandTarget, FilePickerHelper.PickCallback {

    /**
     * Used for the overwrite dialog, the progress and error dialogs, and as the context for
     * addItem after a successful move, so it must be set before a file is picked.
     */
    Activity activity;
    SpList folder;
    ContentType item;
    /**
     * The file chosen in the picker; its name drives the cache lookup and the move, and its path
     * is the file that is moved, downloaded to or deleted.
     */
    FileModel localItem;
    /**
     * Passed unchanged to the cache lookup, the move and the share registration.
     */
    String fileName;
    private FilePickerHelper listener;
    /**
     * Holds the most recent move task; saveItem replaces it with a new task on each call.
     */
    private AsyncOperation<Void, Void, SyncItem> asyncTask;

    @Override
    public final String getTitle(final Resources res) {
        return res.getString(R.string.add_item);
    }

    @Override
    public final CommandType getType() {
        return CommandType.AddItem;
    }

    @Override
    public final void setItem(final ContentType value) {
        item = value;
    }

    @Override
    public final void setFolder(final SpList value) {
        folder = value;
    }

    @Override
    public final void setFileName(final String value) {
        fileName = value;
    }

    @Override
    public final void setActivity(final Activity value) {
        activity = value;
    }

    public final void setListener(final FilePickerHelper value) {
        listener = value;
    }


    /**
     * Command execution.
     *
     * @param context The execution context for the command.
     */
    @Override
    public final void execute2(CommandContext context) {
        Context ctx = context.getContext();
        // Documents need a local file first, so control continues in onFileSelected once the
        // picker calls back on this command; other content types are registered at once with no
        // sync item and no field values.
        if (this.item.isDocument()) {
            listener.pickFromFile(this.item, this);
        } else {
            this.addItem(ctx, this.item, null, null); // not a file
        }
    }

    /**
     * Called when a file is selected.
     *
     * @param val The selected file.
     */
    @Override
    public final void onFileSelected(final FileModel val) {
        localItem = val;
        // localItem must be stored before checkItemExists, because the lookup task reads it from
        // the field.
        checkItemExists();
    }

    // Saves the file, or asks to overwrite when an item with the same name already exists.
    private void checkItemExists() {
        AsyncOperation<Void, Void, SharePointItem> task =
                new AsyncOperation<Void, Void, SharePointItem>() {
                    @Override
                    protected SharePointItem runOperation(final SyncMode sync, final Void... params) {
                        // Looks up a cached item for the picked file name in the target folder;
                        // the SyncMode argument is not used.
                        return ServiceLocator.getSyncService().getCachedItem(
                                AddItemCommand.this.localItem.getName(),
                                AddItemCommand.this.fileName, AddItemCommand.this.folder);
                    }

                    @Override
                    protected void onDone(
                            final boolean success,
                            final SharePointItem existingItem,
                            final DataManagerException error) {
                        // Only existingItem decides the branch; success and error are not read, so
                        // any outcome that leaves it null leads to a save.
                        if (existingItem == null) {
                            saveItem();
                        } else {
                            CustomAlertBuilder dialogBuilder = new CustomAlertBuilder(activity);
                            dialogBuilder
                                    .setTitle(activity.getString(R.string.turn_into_replace_title));
                            dialogBuilder.setMessage(activity.getString(
                                    R.string.turn_into_replace_message, localItem.getName()));

                            // Both the cancel button and dismissing the dialog delete the picked
                            // local file, so nothing is left on disk when the user declines the
                            // overwrite.
                            dialogBuilder.setNegativeButton(android.R.string.cancel,
                                    new ClickAction() {
                                        @Override
                                        protected void onAction() {
                                            deleteLocalFile();
                                        }
                                    });

                            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    deleteLocalFile();
                                }
                            });

                            // Confirming passes the cached item to replaceDocument, and the picked
                            // file is not moved in this branch.
                            Dialogs.showActionDialog(dialogBuilder, R.string.overwrite,
                                    new ClickAction() {
                                        @Override
                                        protected void onAction() {
                                            replaceDocument(existingItem);
                                        }
                                    });
                        }

                    }
                };
        // The params are null because runOperation reads only fields, not its arguments.
        task.execute((Void[]) null);
    }

    /**
     * Builds the move task through createTask and starts it, with no parameters.
     */
    final void saveItem() {
        this.asyncTask = createTask();
        this.asyncTask.execute();
    }

    final void deleteLocalFile() {
        final String path = localItem.getPath();
        // File.delete reports failure only through its return value, so a file that cannot be
        // removed is logged and execution goes on without an exception.
        boolean deleted = new File(path).delete();
        if (!deleted)
            Log.e("AddItemCommand",
                    path + " was not deleted on discarding turn it to a replace.");
    }

    /**
     * Registers the newly created item.
     *
     * @param ctx     Context.
     * @param type    The content type of the newly created item.
     * @param sync    The synchronization item associated with the new item, or null.
     * @param mapJson The serialized field values of the item, or null.
     */
    final void addItem(Context ctx, ContentType type, SyncItem sync, String mapJson) {
        // Without a sync item the local id passed is -1, and without field values an empty string
        // is passed. This is the case for non-document items coming from execute2.
        AppServices.getInstance()
                .getPreferences()
                .shareItem(ctx, type, folder, fileName, sync != null ? sync.getLocalId() : -1,
                        mapJson != null ? mapJson : "");
    }

    private void replaceDocument(final SharePointItem existingItem) {
        ProgressTask<SharePointItem, Void> task = new ProgressTask<SharePointItem, Void>() {
            // Asks the sync service to download the existing item to the picked file's path; there
            // is no result to report, so Void is returned.
            @Override
            protected Void runOperation(SyncMode sync, SharePointItem... params) throws DataManagerException {
                // params[0] is the existing item passed to execute in replaceDocument.
                ServiceLocator.getSyncService().downloadItemToFile(params[0], localItem
                        .getPath());
                return null;
            }
        };
        task.execute(existingItem);
    }

    private ProgressTask<Void, SyncItem> createTask() {
        return new ProgressTask<Void, SyncItem>() {
            /**
             * Does the work that should be done asynchronously.
             *
             * @return The synchronization object for the addition of the new list
             * item/file.
             */
            @Override
            protected SyncItem runOperation(final SyncMode sync, final Void... v) throws DataManagerException {
                // Moves the picked file into the folder under fileName with the item's content
                // type, and returns the resulting SyncItem.
                return ServiceLocator.getSyncService().moveItem(folder, fileName,
                        localItem.getPath(), localItem.getName(), item);
            }

            /**
             * Called after execution if successful.
             *
             * @param sync The synchronization object of the stored item.
             */
            @Override
            protected void onSuccess(final SyncItem sync) {

                // Registration happens only when the content type's fields match the picked file
                // name. It serializes the field values of the sync item's download item and passes
                // the activity as the context.
                if (item.hasMatchingFields(localItem.getName())) {
                    Map<String, Object> map = sync.getDownloadItem().getFieldValues();
                    addItem(activity, item, sync, FieldValues.serializeMap(map));
                }
            }
        };
    }

    /**
     * Non-static inner class, so each task uses the enclosing command's activity. Its onStarted,
     * onDone and onFailure are final, which leaves runOperation and onSuccess to subclasses.
     */
    abstract class ProgressTask<Params, Result> extends AsyncOperation<Params, Void, Result> {
        private ProgressDialog progressDialog;

        @Override
        protected final void onStarted() {
            // The same saving_document progress dialog covers both the move and the overwrite
            // download.
            progressDialog = Dialogs.showProgress(activity, R.string.saving_document);
        }

        @Override
        protected final void onDone(
                final boolean success, final Result result, final DataManagerException error) {
            // Relies on onStarted having created the dialog, and dismisses it before the base
            // onDone runs.
            progressDialog.dismiss();
            progressDialog = null;
            super.onDone(success, result, error);
        }

        @Override
        protected final void onFailure(final DataManagerException error) {
            // null is passed where DeleteItemCommand passes a retry action, so this error dialog
            // offers no retry.
            Dialogs.showError(activity, error, null);
        }
    }
}
