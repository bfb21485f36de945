/*
 * Shows a modal ProgressDialog while a TaskCallback's work runs in an AsyncOperation, then reports
 * the outcome. runInBackground runs inside runOperation. Success or failure first dismisses the
 * dialog, then calls onSuccess or onError. If the dialog is cancelled, only onCancel is called;
 * the operation started here is not touched.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.SyncMode;

public final class BusyTaskDialog
{
    public static void showProgress(final Context context, TaskCallback callback, String message)
    {
        // Defaults to a dialog that can't be cancelled, so only the task's own end closes it.
        BusyTaskDialog.showProgress(context, callback, message, false);
    }

    public static void showProgress(final Context context, final TaskCallback callback, String message, boolean cancellable)
    {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // When true, a touch outside the dialog cancels it and fires onCancel below.
        progressDialog.setCancelable(cancellable);
        progressDialog.setCanceledOnTouchOutside(cancellable);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                callback.onCancel();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes every key, including Back, so Back never dismisses or
                // cancels the dialog even when cancellable is true.
                return true;
            }
        });
        new AsyncOperation<Void, Void, Void>()
        {
            @Override
            protected Void runOperation(SyncMode sync, Void... params) throws DataManagerException
            {
                callback.runInBackground();
                return null;
            }

            @Override
            protected void onSuccess(Void result)
            {
                // Dismissed before the callback runs, on both outcomes.
                progressDialog.dismiss();
                callback.onSuccess();
            }

            @Override
            protected void onFailure(DataManagerException exception)
            {
                progressDialog.dismiss();
                callback.onError(exception);
            }
        }.execute();

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public interface TaskCallback
    {
        void onSuccess();
        void onError(DataManagerException exception);
        void runInBackground() throws DataManagerException;
        void onCancel();
    }
}
