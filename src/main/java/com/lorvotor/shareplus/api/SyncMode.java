/*
 * Marks a service call as online or offline, on top of ServiceCallContext. Each setter sets one
 * flag and clears the other, so after either factory exactly one is true. A plain new SyncMode()
 * has both false until a setter runs.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.svclient.ServiceCallContext;

/**
 * Defines a way the data is fetched.
 */
public class SyncMode extends ServiceCallContext {
    private boolean online;
    private boolean offline;
    
    public static SyncMode ensureCallbacks() {
        SyncMode mode = new SyncMode();
        mode.setOnline();
        return mode;
    }
    
    public static SyncMode createOffline() {
        SyncMode result = new SyncMode();
        result.setOffline();
        return result;
    }
    
    public final boolean isOffline() {
        return offline;
    }
    
    public final boolean isOnline() {
        return online;
    }

    public final void setOffline() {
        offline = true;
        online = false;
    }

    public final void setOnline() {
        online = true;
        offline = false;
    }
}
