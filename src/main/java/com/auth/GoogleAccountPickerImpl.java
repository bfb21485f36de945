/*
 * Shows the Google account chooser and reports the selected name through AccountCallback. It
 * registers a listener on the activity's result registry, then launches the chooser with request
 * code 5001. The listener acts only on that code, calls back once and removes itself, so repeated
 * requests do not pile up listeners.
 */
package com.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;

import java.util.Set;

public final class GoogleAccountPickerImpl
    implements GoogleAccountPicker
{

    public GoogleAccountPickerImpl()
    {
    }

    /**
     * Returns null when the intent or its extras are missing; otherwise it returns the
     * "authAccount" extra, which may itself be absent.
     */
    private String getAccountName(Intent intent)
    {
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
                return extras.getString("authAccount");
        }
        return null;
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void requestAccount(final TActivity activity, Set<String> set, final AccountCallback callback)
    {
        activity.addListener(new ActivityResultListener() {

            @Override
            public void onActivityResult(int i, int j, Intent intent)
            {
                if (i == 5001)
                {
                    String s = null;
                    // -1 is Activity.RESULT_OK. Any other result still invokes the callback, with
                    // a null name.
                    if (j == -1)
                        s = getAccountName(intent);
                    callback.onAccountSelected(s);
                    ((ActivityResultRegistry)activity).removeListener(this);
                }
            }
        });
        // The set goes to GoogleAccountCredential.usingOAuth2 as the OAuth2 scopes. The listener
        // was added before the launch, so the result has a handler waiting.
        activity.startActivityForResult(GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), set).newChooseAccountIntent(), 5001);
    }
}
