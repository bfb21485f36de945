/*
 * Runs one configuration step for each incoming intent on the IntentService worker thread and
 * reports the outcome through ConfigBroadcaster. The step is called on the RemoteConfigLoader held
 * by ConfigHolder, and that loader keeps its state between intents, so once it has finished it
 * answers every later request with its final state.
 */
package com.lorvotor.shareplus.config.remote;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorvotor.config.ConfigHolder;

public class ConfigurationBackgroundService extends IntentService {

    private ConfigBroadcaster broadcaster;

    public ConfigurationBackgroundService() {
        super("ConfigurationBackgroundService");
        broadcaster = new ConfigBroadcaster(this);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.d("ConfigurationBgSrv", "Received an intent: " + intent);
        // 1 loads and applies the remote configuration, 2 (the default) finishes with the current one
        int op = intent.getIntExtra("com.lorvotor.shareplus.config.OPERATION", 2);

        RemoteConfigLoader remoteConfig = ConfigHolder.getInstance().getRemoteConfig();

        // An operation value other than 1 or 2 falls through both branches, so nothing is
        // broadcast.
        if (op == 2) {
            ConfigurationResult res = remoteConfig.finish();
            broadcaster.broadcast(res);
        } else if (op == 1) {
            ConfigurationResult res = remoteConfig.applyRemote();
            broadcaster.broadcast(res);
        }
    }
}
