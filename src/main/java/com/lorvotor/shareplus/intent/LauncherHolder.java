/*
 * Process-wide static slot for the current ActivityLauncher; it stays null until setLauncher is
 * called.
 */
package com.lorvotor.shareplus.intent;

public final class LauncherHolder {

    private static ActivityLauncher launcher;

    public static ActivityLauncher getLauncher() {
        return launcher;
    }

    public static void setLauncher(ActivityLauncher launcher) {
        LauncherHolder.launcher = launcher;
    }

}
