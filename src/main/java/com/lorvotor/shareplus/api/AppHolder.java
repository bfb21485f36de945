/*
 * Process-wide singleton, created eagerly when the class loads, that holds one LaunchpadUnpacker
 * reference; getUiManager returns null until setUiManager has been called.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.ui.LaunchpadUnpacker;

public final class AppHolder {
    private static AppHolder instance = new AppHolder();
    public static AppHolder getInstance() {
        return instance;
    }
    private AppHolder() {
    }
    private LaunchpadUnpacker uiManager;
    public LaunchpadUnpacker getUiManager() {
        return uiManager;
    }
    public void setUiManager(LaunchpadUnpacker value) {
        uiManager = value;
    }
}
