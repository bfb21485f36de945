package com.lorvotor.shareplus.ui.command;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.ConfirmCallback;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;

/**
 * Deletes an item after confirmation.
 */
public class DeleteItemCommand extends BaseCommand implements SharePointItemCommand {

    /**
     * Holds the SyncMode handed to the running runOperation. It stays null until the background work
     * starts.
     */
    private SyncMode cancellation;
    private ProgressDialog progressDialog;
    private AsyncOperation<Void, Void, ServerResponse> task;
    private SharePointItem item;
    private Context context;

    @Override
    public final String getTitle(final Resources res) {
        return res.getString(R.string.delete_item);
    }

    @Override
    public final CommandType getType() {
        return CommandType.DeleteItem;
    }

    /**
     * Command execution.
     *
     * @param ctx the command context
     */
    @Override
    public final void execute2(final CommandContext ctx) {
        context = ctx.getContext();
        // Deletion starts only after the user confirms.
        Dialogs.showConfirmation(context, R.string.action_delete,
                R.string.confirm_delete_item, android.R.string.ok,
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteItem();
                    }
                });
    }

    @Override
    public final void setItem(final SharePointItem value) {
        item = value;
    }

    private void deleteItem() {
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "Delete Item",
                ContentTypes.getTypeName(item));
        // Made before the task starts, so the progress dialog's cancel handler reaches the running
        // operation.
        cancellation = new SyncMode();
        task = new AsyncOperation<Void, Void, ServerResponse>() {
            @Override
            protected final ServerResponse runOperation(final SyncMode sync,
                                                  final Void... v) throws DataManagerException {
                return ServiceLocator.getSyncService()
                        .deleteServerItem(item, cancellation);
            }

            /**
             * Handles completion of the delete operation.
             * @param success Indicates whether the operation completed successfully.
             * @param result The server response.
             * @param error The error encountered if the operation didn't finish successfully.
             */
            @Override
            protected void onDone(final boolean success,
                                  final ServerResponse result,
                                  final DataManagerException error) {
                // The dialog is closed on both success and failure. It is assigned right after
                // execute, and onDone relies on that assignment.
                progressDialog.dismiss();
                if (success) {
                    // The lists shown read their items again, as after an item added through a form.
                    ApiRegistry.getInstance().getHelper().publish("SharePoint::FormAdded", null);
                    // A successful call can still carry a server message, which is then shown as
                    // an error alert. A null result shows nothing.
                    if (result != null && !org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) result.getMessage())) {
                        Dialogs.showErrorAlert(context, result.getMessage(), android.R.string.ok, ErrorType.GENERIC_ERROR, null, null);
                    }
                } else {
                    Dialogs.showError(context, error, new ClickAction() {

                        @Override
                        protected void onAction() {
                            // A retry re-runs the whole deletion, logging the event again and
                            // creating a new task and progress dialog.
                            deleteItem();
                        }
                    });
                }
            }
        };

        // The task starts before the progress dialog exists, so runOperation may already be running when
        // the dialog appears.
        task.execute((Void[]) null);

        progressDialog = Dialogs.showProgress(context,
                R.string.deleting_in_progress,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface d) {
                        progressDialog.dismiss();
                        if (cancellation != null) {
                            cancellation.cancel();
                        }
                    }
                });
    }

}
