/*
 * Async fetch task base that narrows the generic auth-needed hook to Google's recoverable auth
 * error. Subclasses get an optional onRecoverableAuth override, which does nothing by default.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.core.AsyncFetchTask;

public abstract class AuthRetryTask<Params, Progress, Result> extends AsyncFetchTask<Params, Progress, Result> {
    protected void onRecoverableAuth(UserRecoverableAuthIOException authException) {
    }

    @Override
    protected final void onAuthNeeded(FPAuthenticationNeededException authException) {
        // This method is final, so subclasses react only through onRecoverableAuth. The cast needs
        // a UserRecoverableAuthIOException cause.
        this.onRecoverableAuth((UserRecoverableAuthIOException) authException.getCause());
    }
}
