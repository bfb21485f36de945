/*
 * Re-authenticates a stored SMB source through a modal login dialog. authenticate looks the source
 * up and picks a title and icon from the handler that ErrorHandlerRegistry finds for the
 * triggering exception. It then builds a LoginDialogFragment prefilled with the source's
 * credentials and attaches a login callback that hands the typed password to SmbSourceConnector. A
 * successful connection dismisses the dialog and completes the caller's callback. Rejected
 * credentials keep the dialog open and show a toast, and any other failure dismisses it and shows
 * an error whose button restarts authenticate from scratch.
 */
package com.lorvotor.fileprovider.core.smb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.LoginDialogFragment;
import com.lorvotor.shareplus.ui.util.Dialogs;

/**
 * Handles authentication of a SMB source using a dialog.
 */
public final class SmbAuthDialogHandler implements AuthenticationHandler {

    private final SourceRepository sourceRepository;
    private final SmbSourceConnector connector;
    /**
     * Shows failures with a click listener; showError uses it to offer a retry.
     */
    private final ErrorDisplay dialogs;

    public SmbAuthDialogHandler(SmbSourceConnector connector, SourceRepository sourceRepository, ErrorDisplay dialogs) {
        this.connector = connector;
        this.sourceRepository = sourceRepository;
        this.dialogs = dialogs;
    }

    /**
     * Re-authenticates the SMB source.
     *
     * @param activity Activity from which the action should be triggered.
     * @param sourceId The provider id.
     * @param e        The exception triggered the authentication.
     * @param callback Action to perform upon authentication.
     */
    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void authenticate(TActivity activity, final String sourceId, final FPAuthenticationNeededException e, final CompletionCallback callback) {
        final SmbSource source;
        try {
            source = sourceRepository.getSource(sourceId);
        }
        catch (FPSourceNotFoundException e2) {
            // With an unknown source id there is nothing to log in to, so an error is shown whose
            // button calls authenticate again with the same arguments.
            showError(e2, e, activity, sourceId, callback);
            return;
        }

        // Show a dialog.
        SmbInputValidator errorHandler = ErrorHandlerRegistry.getInstance().findHandler(e);
        // The dialog's message is the triggering exception's text, for example the logon-failure
        // message SmbErrorTranslator builds.
        final LoginDialogFragment dialog = LoginDialogFragment.newInstance(
            source.getCredentials(),
            errorHandler.getTitleResId(),
            errorHandler.getIconResId(),
            e.getMessage(),
            false
        );
        // The callback captures the dialog itself, so connection results can dismiss it or only
        // hide its progress.
        dialog.setCallback(createLoginCallback(activity, dialog, sourceId, e, callback, source));

        dialog.show(activity.getFragmentManager(), "AuthenticationNeededDialogFragment");
    }

    private <TActivity extends Activity & ActivityResultRegistry> LoginDialogFragment.LoginCallback createLoginCallback(
        final TActivity activity, final LoginDialogFragment dialog, final String sourceId, final FPAuthenticationNeededException authError,
        final CompletionCallback completion, final SmbSource source) {
        return new LoginDialogFragment.LoginCallback() {
            @Override
            public void onCredentials(String userName, String password) {
                try {
                    // Progress is shown first because connect starts an asynchronous check whose
                    // outcome arrives later in exactly one of the three callbacks below.
                    dialog.showProgress();
                    // The typed user name is not passed on; connect receives only the source and
                    // the password.
                    connector.connect(source, password, new SmbSourceConnector.ConnectCallback(){
                        @Override
                        public void onConnected() {
                            dialog.dismiss();
                            completion.complete();
                        }

                        @Override
                        public void onError(FPException error) {
                            dialog.dismiss();
                            showError(error, authError, activity, sourceId, completion);
                        }

                        @Override
                        public void onAuthNeeded(FPAuthenticationNeededException error) {
                            // The dialog stays open with progress hidden so the user can retype;
                            // neither an error dialog nor the completion callback runs.
                            dialog.hideProgress();
                            showInvalidCredentials(activity);
                        }
                    });
                }
                catch (FPGenericException e) {
                    // connect can throw FPGenericException before the asynchronous check starts;
                    // this is handled like an asynchronous error.
                    dialog.dismiss();
                    showError(e, authError, activity, sourceId, completion);
                }
            }
        };
    }

    /**
     * The retry button re-runs authenticate with the original authentication error rather than e,
     * so the reopened dialog shows the first message again.
     */
    private <TActivity extends Activity & ActivityResultRegistry> void showError(FPException e, final FPAuthenticationNeededException authError, final TActivity activity, final String sourceId, final CompletionCallback completion) {
        dialogs.showError(activity, e, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                authenticate(activity, sourceId, authError, completion);
            }
        });
    }

    private void showInvalidCredentials(Context context) {
        Dialogs.showToast(context, R.string.error_invalid_credentials);
    }
}
