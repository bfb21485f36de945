/*
 * Reports whether the device has an active network that is connected or connecting, asking the
 * system ConnectivityManager on every call.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvotor.shareplus.api.ConnectivityCheck;

/**
 * Checks network status.
 */
public class NetworkStatusChecker implements ConnectivityCheck {
    private Context context;

    public NetworkStatusChecker(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network NetworkInfo is null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
