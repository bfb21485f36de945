/*
 * Shows the authentication error in a dialog through ErrorDisplay. The dialog's continue button
 * starts the inherited recovery flow, which completes the callback on success. The itemId argument
 * is not used.
 */
package com.lorvotor.fileprovider.core.drive;

import android.app.Activity;
import android.content.DialogInterface;

import com.auth.RecoveryHandler;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.shareplus.R;

public final class AuthPromptHandler extends AuthHandlerBase implements AuthenticationHandler {
    private ErrorDisplay dialogs;

    public AuthPromptHandler(RecoveryHandler authDialogs, ErrorDisplay errorHandler) {
        super(authDialogs);
        this.dialogs = errorHandler;
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void authenticate(final TActivity activity, String itemId, final FPAuthenticationNeededException authException, final CompletionCallback callback) {
        // Recovery is not started directly. handleAuthNeeded runs only from this click listener,
        // so it waits for the user to press continue in the error dialog.
        this.dialogs.showError(activity, authException, R.string.$continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AuthPromptHandler.this.handleAuthNeeded(activity, authException, callback);
            }
        }, true);
    }
}
