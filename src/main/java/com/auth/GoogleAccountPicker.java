/*
 * Launches an account choice from an activity that also tracks result listeners, for the given
 * scope set.
 */
package com.auth;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;

import java.util.Set;

public interface GoogleAccountPicker
{

    public abstract <TActivity extends Activity & ActivityResultRegistry> void requestAccount(TActivity tActivity, Set<String> set, AccountCallback accountcallback);
}
