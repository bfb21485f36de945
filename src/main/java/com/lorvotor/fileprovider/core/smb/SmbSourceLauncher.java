/*
 * Implements the activity hook by starting the SMB add-source screen from the given activity with
 * plain startActivity, so no result is delivered back through ActivityResultRegistry.
 */
package com.lorvotor.fileprovider.core.smb;

import android.app.Activity;
import android.content.Intent;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.core.ActivityAuthHook;
import com.lorvotor.fileprovider.core.smb.ui.FPAddSmbSourceActivity;

/**
 * Opens the {@link FPAddSmbSourceActivity AddSmbSourceActivity}.
 */
public final class SmbSourceLauncher implements ActivityAuthHook {
    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void prepareActivity(TActivity activity) {
        activity.startActivity(new Intent(activity, FPAddSmbSourceActivity.class));
    }
}
