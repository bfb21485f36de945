/*
 * Runs one operation on an item in the background behind a cancellable progress dialog. A subclass
 * supplies the item through setItem and the context through setContext, then calls runCheckOut.
 * runCheckOut stores a new SyncMode as the cancel token, starts an AsyncOperation whose work is
 * the subclass's performOperation, and shows the dialog. When the task ends, onDone dismisses the
 * dialog and reports a false result as an alert, or a failure as an error with a retry action. The
 * context must be set before runCheckOut, since both dialogs and getErrorMessage use it.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;

public abstract class CheckOutOperationCommand extends BaseCommand implements SharePointItemCommand {

    /**
     * Set by showProgress. Both onDone and the cancel listener dismiss it.
     */
    private ProgressDialog progressDialog;
    private AsyncOperation<Void, Void, Boolean> asyncTask;
    private SharePointItem item;
    /**
     * Replaced on each runCheckOut. performOperation implementations read it through
     * getCancelToken, and the dialog's cancel listener cancels it.
     */
    private SyncMode cancelToken;
    private Context context;

    @Override
    public final void setItem(final SharePointItem item) {
        this.item = item;
    }

    protected final void showProgress() {
        // Cancelling dismisses the dialog and calls cancel on the current cancel token, so
        // one must be set while the dialog can be cancelled.
        progressDialog = Dialogs.showProgress(context, R.string.updating_in_progress,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog.dismiss();
                        getCancelToken().cancel();
                    }
                }
        );
    }

    /**
     * Runs as the work of the task built in runCheckOut. A false return means the operation
     * finished without effect, and leads to the alert built from getErrorMessage and getErrorType.
     */
    abstract boolean performOperation() throws DataManagerException;
    abstract String getErrorMessage();

    /**
     * Each call builds a new task and SyncMode. The retry action in the error dialog calls this
     * method again, so a retry repeats the whole operation.
     */
    public final void runCheckOut() {
        setCancelToken(new SyncMode());
        asyncTask = new AsyncOperation<Void, Void, Boolean>() {

            @Override
            protected final Boolean runOperation(SyncMode checkOutItem, Void... params) throws DataManagerException {
                // The SyncMode passed in is not used here; subclasses read the token through
                // getCancelToken.
                return performOperation();
            }

            @Override
            protected void onDone(boolean success, Boolean result, DataManagerException exception) {
                progressDialog.dismiss();
                // A successful run with a false result shows a plain alert with no retry, and a
                // true result shows nothing.
                if (success && !result) {
                    Dialogs.showErrorAlert(context, getErrorMessage(), android.R.string.ok, getErrorType(), null, null);
                }
                else if(!success) {
                    Dialogs.showError(context, exception, new ClickAction() {
                        @Override
                        protected void onAction() {
                            runCheckOut();
                        }
                    });
                }
            }
        };

        asyncTask.execute((Void[]) null);
        // This also sets progressDialog, which onDone dismisses when the task ends.
        showProgress();
    }

    protected abstract ErrorType getErrorType();

    public final SyncMode getCancelToken() {
        return cancelToken;
    }

    public final void setCancelToken(SyncMode cancelToken) {
        this.cancelToken = cancelToken;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final SharePointItem getItem() {
        return item;
    }

}
