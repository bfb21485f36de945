/*
 * Sync lifecycle callbacks registered through ShareManager.addSyncListener: started, stopped,
 * paused and resumed.
 */
package com.lorvotor.shareplus.api;

public interface LifecycleListener {
    void onSyncPaused();
    void onSyncResumed();
    void onSyncStarted();
    void onSyncStopped();
}
