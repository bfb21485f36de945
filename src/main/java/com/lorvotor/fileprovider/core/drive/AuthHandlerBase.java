/*
 * Turns a Drive authentication failure into a recovery flow. handleAuthNeeded takes the Google
 * recoverable-auth error out of the exception and passes it to the injected RecoveryHandler. The
 * caller's completion callback runs only when recovery reports success.
 */
package com.lorvotor.fileprovider.core.drive;

import android.app.Activity;

import com.auth.RecoveryCallback;
import com.auth.RecoveryHandler;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;

public abstract class AuthHandlerBase {
    private RecoveryHandler authDialogs;

    public AuthHandlerBase(RecoveryHandler authDialogs) {
        this.authDialogs = authDialogs;
    }

    protected final <TActivity extends Activity & ActivityResultRegistry> void handleAuthNeeded(final TActivity activity, final FPAuthenticationNeededException authException, final CompletionCallback callback) {
        // Precondition: the exception's cause must be a UserRecoverableAuthIOException, or this
        // cast throws ClassCastException.
        UserRecoverableAuthIOException recoverableAuthException = (UserRecoverableAuthIOException) authException.getCause();
        this.authDialogs.requestRecovery(activity, recoverableAuthException, new RecoveryCallback() {
            @Override
            public void onRecoveryResult(boolean success) {
                // A failed recovery ends here; the callback is not called and nothing else
                // follows.
                if (success) {
                    callback.complete();
                }

            }
        });
    }
}
