/*
 * Resolves a user-recoverable auth failure by launching the exception's intent from an activity
 * that tracks result listeners.
 */
package com.auth;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.activity.ActivityResultRegistry;

public interface RecoveryHandler
{

    public abstract <TActivity extends Activity & ActivityResultRegistry> void requestRecovery(TActivity tActivity, UserRecoverableAuthIOException userrecoverableauthioexception, RecoveryCallback recoverycallback);
}
