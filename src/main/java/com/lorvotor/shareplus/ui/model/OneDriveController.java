/*
 * Connects a NavigationActivity to the OneDrive add flow. attach creates the add model and the
 * error display once. connect starts adding an account and shows any error with a button that
 * retries, and cancel disposes the model. connect and cancel do nothing until attach has run.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.DialogInterface;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.ui.NavigationActivity;
import com.lorvotor.utils.ResourceStrings;

public final class OneDriveController {
    private NavigationActivity activity;
    private OneDriveAddModel addModel;
    private ErrorDisplay errorDialog;
    private boolean started = false;

    public void attach(NavigationActivity activity) {
        // Only the first attach takes effect; later calls, even with a different activity, keep
        // the first activity and model.
        if (!started) {
            started = true;
            this.activity = activity;
            // The activity is passed twice, once as the context and once as the activity-result
            // registry.
            addModel = ApiRegistry.getInstance().getModel().create(activity, activity);
            errorDialog = CoreRegistry.getInstance().getUiHandler();
        }
    }

    public void connect() {
        if (addModel != null) {
            addModel.addAccount(new OneDriveAddModel.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(FPException error) {
                    showError(error);
                }
            });
            // The add is logged as soon as the flow starts, before it is known whether it
            // succeeds.
            CoreRegistry.getInstance().getDownloadHandler().logAdd(ResourceStrings.getString2(R.string.onedrive_for_business, new Object[0]));
        }
    }

    public void cancel() {
        if (addModel != null) {
            addModel.dispose();
        }
    }

    private void showError(FPException error) {
        errorDialog.showError(activity, error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog button retries by starting the whole flow again through connect.
                connect();
            }
        });
    }
}
