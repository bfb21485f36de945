/*
 * One-method contract saying whether a connection is available; ConnectivityMonitor delegates to
 * it.
 */
package com.lorvotor.shareplus.api;

public interface ConnectivityCheck {
    boolean isConnected();
}
