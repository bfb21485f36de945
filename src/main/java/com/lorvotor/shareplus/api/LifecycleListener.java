package com.lorvotor.shareplus.api;

/**
 * Start, stop, pause and resume notifications, registered through ShareManager.addObserver.
 */
public interface LifecycleListener {
    void onStart();
    void onStop();
    void onPause();
    void onResume();
}
