/*
 * Declares one hook that prepares an activity that is also an ActivityResultRegistry.
 */
package com.lorvotor.fileprovider.core;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;

public interface ActivityAuthHook {
  <TActivity extends Activity & ActivityResultRegistry> void prepareActivity(TActivity activity);
}
