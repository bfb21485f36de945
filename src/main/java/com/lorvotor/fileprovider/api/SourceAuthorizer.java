package com.lorvotor.fileprovider.api;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;

/**
 * Removes a source, or adds one from an activity
 */
public interface SourceAuthorizer {
    /**
     * Both methods may throw FPProviderNotFoundException; the activity variant needs an Activity
     * that also implements ActivityResultRegistry.
     */
    void removeSource(String name) throws FPProviderNotFoundException;
    <TActivity extends Activity & ActivityResultRegistry>void addSourceFromActivity(String name, TActivity activity) throws FPProviderNotFoundException;
}
