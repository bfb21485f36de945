package com.lorvotor.shareplus.api;

/**
 * Provides notification for progress associated with given item.
 */
public interface ProgressCallback {
    /**
     * Registered through DataManager.addProgressCallback. Start and finish are matched by the same
     * url string.
     */
    void onStarted(String url);
    void onFinished(String url);
}
