/*
 * Process-wide singleton that forwards isConnected to a pluggable ConnectivityCheck, which
 * setChecker must supply first.
 */
package com.lorvotor.shareplus.api;

public final class ConnectivityMonitor {
    private static ConnectivityMonitor instance = new ConnectivityMonitor();
    
    private ConnectivityCheck checker;
    
    public static ConnectivityMonitor getInstance() {
        return instance;
    }

    private ConnectivityMonitor() {
    }
    
    public ConnectivityCheck getChecker() {
        return checker;
    }
    
    /**
     * The call is forwarded unguarded, so it throws NullPointerException while no checker is set.
     */
    public boolean isConnected() {
        return checker.isConnected();
    }
    
    public void setChecker(ConnectivityCheck checker) {
        this.checker = checker;
    }
}
