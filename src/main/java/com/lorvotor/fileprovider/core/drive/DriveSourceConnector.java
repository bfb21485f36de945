/*
 * Adds a Google Drive account as a source from an activity. prepareActivity checks Play Services
 * and asks the account picker for an account with full Drive scope. addSource then fetches the
 * account info on a task, and storeSource saves it under the name Drive returns. Recoverable auth
 * failures go to the recovery dialogs, and a successful recovery runs addSource again. Other
 * errors show a dialog whose button also runs addSource again, so each retry is a new task with
 * its own progress dialog.
 */
package com.lorvotor.fileprovider.core.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.auth.AccountCallback;
import com.auth.GoogleAccountPicker;
import com.auth.RecoveryCallback;
import com.auth.RecoveryHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.services.drive.model.About;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.core.ActivityAuthHook;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;

import java.util.Collections;
import java.util.Set;

public final class DriveSourceConnector implements ActivityAuthHook {
    private DriveApi driveService;
    private DriveSourceManager sourceRepo;
    private GoogleAccountPicker authorizer;
    private RecoveryHandler authDialogs;
    private ErrorDisplay errorHandler;
    private GoogleApiAvailability playServices;

    public DriveSourceConnector(DriveApi driveService, DriveSourceManager sourceRepo, GoogleAccountPicker authorizer, RecoveryHandler authDialogs, ErrorDisplay errorHandler, GoogleApiAvailability playServices) {
        this.driveService = driveService;
        this.sourceRepo = sourceRepo;
        this.authorizer = authorizer;
        this.authDialogs = authDialogs;
        this.errorHandler = errorHandler;
        this.playServices = playServices;
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void prepareActivity(final TActivity activity) {
        int errorCode = this.playServices.isGooglePlayServicesAvailable(activity);
        // 0: services available, 2: services need an update
        if(errorCode != 0 && errorCode != 2) {
            this.errorHandler.showErrorCode(activity, ErrorType.GOOGLE_SERVICES_ERROR, R.string.fp_google_drive_add_source_services_unavailable_error);
        } else {
            // This is the same single scope that GoogleHttpRequestFactory builds its credentials
            // with.
            Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive");
            this.authorizer.requestAccount(activity, scopes, new AccountCallback() {
                @Override
                public void onAccountSelected(String accountName) {
                    // A null or empty account name ends the flow without adding a source.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(accountName)) {
                        DriveSourceConnector.this.addSource(activity, accountName);
                    }
                }
            });
        }
    }

    /**
     * Each call, including every retry, builds and runs a new task with a new progress dialog.
     */
    private <TActivity extends Activity & ActivityResultRegistry> void addSource(final TActivity activity, final String accountName) {
        (new AuthRetryTask<Void, Void, About>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog belongs to this task only. It is shown before the request and
                // dismissed in onFinished.
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(activity.getString(R.string.loading));
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) asks this task to stop and allows a running request to be
                        // interrupted.
                        cancel(true);
                    }
                });

                this.progressDialog.show();
            }

            @Override
            protected About doRequest(Void... params) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
                // Uses the picked account name. The About response supplies the name that later
                // becomes the source id.
                return DriveSourceConnector.this.driveService.getAccountInfo(accountName);
            }

            @Override
            protected void onResult(About accountInfo) {
                DriveSourceConnector.this.storeSource(activity, accountName, accountInfo);
            }

            @Override
            protected void onError(FPException error) {
                // The dialog's button restarts the whole add flow for the same account, not only
                // this request.
                DriveSourceConnector.this.errorHandler.showError(activity, error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DriveSourceConnector.this.addSource(activity, accountName);
                    }
                });
            }

            @Override
            protected void onRecoverableAuth(UserRecoverableAuthIOException authException) {
                // Only a successful recovery retries the add. A failed recovery ends the flow with
                // nothing more shown here.
                DriveSourceConnector.this.handleRecoverableAuth(activity, accountName, authException);
            }

            @Override
            protected void onFinished() {
                // The progress dialog is closed here, not in onResult or onError.
                this.progressDialog.dismiss();
            }
        }).execute(new Void[0]);
    }

    /**
     * The recovery outcome arrives later through the callback, so this method returns at once.
     */
    private <TActivity extends Activity & ActivityResultRegistry> void handleRecoverableAuth(final TActivity activity, final String accountName, UserRecoverableAuthIOException authException) {
        this.authDialogs.requestRecovery(activity, authException, new RecoveryCallback() {
            @Override
            public void onRecoveryResult(boolean success) {
                if (success) {
                    DriveSourceConnector.this.addSource(activity, accountName);
                }

            }
        });
    }

    /**
     * The source id is the name from the account info, not the picked account name. The account
     * name is stored beside it.
     */
    private <TActivity extends Activity & ActivityResultRegistry> void storeSource(TActivity activity, String accountName, About response) {
        try {
            String sourceId = response.getName();
            this.sourceRepo.addSource(sourceId, accountName);
        } catch (FPSourceAlreadyExistsException error) {
            // The listener is null, so the duplicate-source error is shown without a retry action.
            this.errorHandler.showError(activity, error, null);
        }
    }
}
