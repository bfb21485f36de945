/*
 * Sends configuration outcomes to receivers inside this app. Each ConfigurationResult travels as a
 * serializable extra of a local broadcast with a fixed action and category, so a receiver must
 * filter on both to get it.
 */
package com.lorvotor.shareplus.config.remote;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ConfigBroadcaster {

    private LocalBroadcastManager localBroadcastManager;

    public ConfigBroadcaster(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public final void broadcast(ConfigurationResult res) {
        Intent intent = new Intent();
        intent.setAction("com.lorvotor.shareplus.BROADCAST");
        intent.putExtra("com.lorvotor.shareplus.config.RESULT", res);
        intent.addCategory("com.lorvotor.shareplus.CONFIG");
        localBroadcastManager.sendBroadcast(intent);
    }
}
