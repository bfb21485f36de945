/*
 * Launches the recovery intent carried by a UserRecoverableAuthIOException with request code 5002.
 * It reports success through RecoveryCallback using a one-shot listener on the activity's result
 * registry.
 */
package com.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;

public final class RecoveryHandlerImpl
    implements RecoveryHandler
{

    public RecoveryHandlerImpl()
    {
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void requestRecovery(final TActivity activity, UserRecoverableAuthIOException userrecoverableauthioexception, final RecoveryCallback callback)
    {
        activity.addListener(new ActivityResultListener() {

            @Override
            public void onActivityResult(int i, int j, Intent intent)
            {
                // Other request codes pass through, so the listener stays registered until its own
                // result arrives.
                if (i == 5002)
                {
                    // Success means RESULT_OK (-1); any other result, including a cancel, reports
                    // false.
                    callback.onRecoveryResult(j == -1);
                    ((ActivityResultRegistry)activity).removeListener(this);
                }
            }
        });
        activity.startActivityForResult(userrecoverableauthioexception.getIntent(), 5002);
    }
}
