/*
 * Authenticates for an FPInitialView after an FPAuthenticationNeededException and receives a
 * CompletionCallback. The activity argument must be both an Activity and an
 * ActivityResultRegistry.
 */
package com.lorvotor.fileprovider.callbacks;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.ui.FPInitialView;

public interface InitialViewAuthHandler {
    <TActivity extends Activity & ActivityResultRegistry> void authenticateInitialView(TActivity activity, FPInitialView initialView, String id, FPAuthenticationNeededException e, CompletionCallback completionCallback);
}
