/*
 * Checks in a SharePoint item, using the message and keep-checked-out choice read from a dialog
 * view. The service call runs as an AsyncOperation behind a cancellable progress dialog. Each
 * checkIn call makes a new SyncMode token and task, and cancelling the dialog cancels that token.
 * On completion the dialog is dismissed; a false result shows a check-in error alert, and a
 * failure shows an error dialog whose retry starts checkIn again.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.SharePointItem;

public class CheckInController {

    private Context context;
    private SharePointItem item;
    private EditText messageField;
    private CheckBox keepCheckedOutBox;
    private ProgressDialog progressDialog;
    private AsyncOperation<Void,Void,Boolean> checkInTask;
    /**
     * Holds the token for the latest check-in; it is replaced on each checkIn call, so cancelling
     * only affects the most recent run.
     */
    private SyncMode cancelToken;

    public CheckInController(Context context, SharePointItem item, final View dialogView) {
        this.item = item;
        this.context = context;

        messageField = (EditText) dialogView.findViewById(R.id.check_in_message);
        keepCheckedOutBox = (CheckBox) dialogView.findViewById(R.id.keep_check_out_checkbox);
        // The keep-checked-out option starts unchecked for every new controller.
        keepCheckedOutBox.setChecked(false);
    }


    /**
     * Start check in item for this instance
     */
    public final void checkIn() {
        // Reports an analytics event tagged with the item's content type name before any work
        // starts.
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "Check In", ContentTypes.getTypeName(item));
        cancelToken = new SyncMode();
        checkInTask = new AsyncOperation<Void,Void,Boolean>() {
            @Override
            protected final Boolean runOperation(final SyncMode cancelToken, final Void... nothing) throws DataManagerException {
                DataManager service = ServiceLocator.getSyncService();
                // A fresh SyncMode is made on each run in checkIn(); this is the token the progress dialog
                // cancels, not the one AsyncOperation passes in.
                return service.checkInItem(item, messageField.getText().toString(), keepCheckedOutBox.isChecked(), CheckInController.this.cancelToken);
            }

            @Override
            protected void onDone(boolean isSuccess, Boolean result, DataManagerException error) {
                progressDialog.dismiss();

                // A completed call that returns false shows a check-in error alert; a true result
                // shows nothing further.
                if(isSuccess == true && !result) {
					Dialogs.showErrorAlert(context, context.getString(R.string.check_in_error_message), android.R.string.ok, ErrorType.CHECK_IN_ERROR, null, null);
                } else if (isSuccess == false) {
					// Retry calls checkIn again, which logs another event and makes a new token,
					// task and progress dialog.
					Dialogs.showError(context, error, new ClickAction() {
                        @Override
                        protected void onAction() {
                            checkIn();
                        }
                    });
                }
            }
        };
        checkInTask.execute((Void[]) null);
        progressDialog = Dialogs.showProgress(context, R.string.updating_in_progress, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling closes the dialog and cancels the token made in checkIn.
                progressDialog.dismiss();
                cancelToken.cancel();
            }
        });
    }
}
