/*
 * Opens the screen for adding a Dropbox account. It picks the app-based flow when the Dropbox app
 * is installed and the web-view flow otherwise. The names of the sources already stored go along
 * as the "ExtraUIds" extra, and the activity is started without waiting for a result.
 */
package com.lorvotor.fileprovider.core.dropbox.handler;

import android.app.Activity;
import android.content.Intent;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.core.ActivityAuthHook;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceStore;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityDbApp;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityWebView;
import com.lorvotor.fileprovider.core.dropbox.util.DropboxAppChecker;

public final class AddSourceLauncher implements ActivityAuthHook {
    private DropboxSourceStore source;

    public AddSourceLauncher(DropboxSourceStore source) {
        this.source = source;
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void prepareActivity(TActivity callerActivity) {
        Class<? extends Activity> activity;
        if (DropboxAppChecker.isDropboxInstalled())
            activity = FPAddDropboxSourceActivityDbApp.class;
        else
            activity = FPAddDropboxSourceActivityWebView.class;

        Intent i = new Intent(callerActivity, activity);

        // toArray() returns Object[], which matches only the Serializable overload of putExtra.
        // Readers must therefore use getSerializableExtra, not getStringArrayExtra.
        i.putExtra("ExtraUIds", source.getSourceNames().toArray());
        callerActivity.startActivity(i);
    }
}
