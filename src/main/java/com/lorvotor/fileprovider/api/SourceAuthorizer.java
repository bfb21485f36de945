package com.lorvotor.fileprovider.api;

import android.app.Activity;

import com.lorvotor.activity.HostActivity;

/**
 * Authorizes a source, optionally from an activity
 */
public interface SourceAuthorizer {
    /**
     * Both methods may throw FPProviderNotFoundException; the activity variant needs an Activity
     * that also implements HostActivity.
     */
    void authorize(String name) throws FPProviderNotFoundException;
    <TActivity extends Activity & HostActivity>void authorizeFromActivity(String name, TActivity activity) throws FPProviderNotFoundException;
}
