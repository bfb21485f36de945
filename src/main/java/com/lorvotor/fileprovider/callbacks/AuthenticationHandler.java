package com.lorvotor.fileprovider.callbacks;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;

/**
 * The type bound requires one object that is both an Activity and an ActivityResultRegistry.
 */
public interface AuthenticationHandler {
    <TActivity extends Activity & ActivityResultRegistry> void authenticate(TActivity activity, String id, FPAuthenticationNeededException e, CompletionCallback completionCallback);
}
