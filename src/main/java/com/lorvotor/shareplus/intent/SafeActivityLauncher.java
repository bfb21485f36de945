/*
 * Starts an activity for an intent when some installed activity can handle it. Otherwise it shows
 * an information dialog, moving that dialog onto the main thread when the call comes from another
 * thread.
 */
package com.lorvotor.shareplus.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.Dialogs;

/**
 * Launcher that shows a message on the main thread if no activity can handle the intent.
 */
public final class SafeActivityLauncher implements ActivityLauncher {

    public SafeActivityLauncher() {
    }

    @Override
    public void launch(final Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNoAppsMessage(context);
                }
            });
        } else {
            showNoAppsMessage(context);
        }
    }

    private void showNoAppsMessage(Context context) {
        Dialogs.showInfo(context, R.string.open, R.string.open_no_apps);
    }
}
