/*
 * Singleton that passes remote configuration results to one registered UI listener. initialize
 * loads the bundled configuration once through ConfigHolder to get a starting result. register
 * stores the activity and listener, subscribes a local broadcast receiver and at once dispatches
 * that starting result. Later results come in as serialized broadcast extras and take the same
 * dispatch path, which either calls the listener or, for LOAD_REMOTE_CONFIG, starts
 * ConfigurationBackgroundService. initialize must run before register, and the request methods
 * need a registered activity.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.config.remote.ConfigurationBackgroundService;
import com.lorvotor.shareplus.config.remote.ConfigurationResult;
import com.lorvotor.shareplus.config.remote.ConfigurationResult.State;
import com.lorvotor.shareplus.config.remote.RemoteConfigLoader;

public final class ConfigUpdateManager {

    private static ConfigUpdateManager instance;
    private ConfigurationResult configResult;
    private Activity activity;
    private ConfigResultReceiver receiver;
    private RemoteConfigListener callback;
    /**
     * Guards initialize so the bundled load happens only once, however often it is called.
     */
    private boolean initialized = false;

    private ConfigUpdateManager(){
    }

    public synchronized static ConfigUpdateManager getInstance(){
        if (instance == null){
            instance = new ConfigUpdateManager();
        }

        return  instance;
    }

    public synchronized void initialize() {
        if (!initialized){
            this.initialized =  true;
            ConfigHolder holder = ConfigHolder.getInstance();
            // configResult is set only here, so every later register replays this initial result,
            // not the latest broadcast one.
            configResult = holder.getRemoteConfig().load(RemoteConfigLoader.openBundledConfig());
        }
    }

    public synchronized void register(Activity activity, RemoteConfigListener callback){

        this.activity = activity;
        this.callback = callback;

        final IntentFilter filter = new IntentFilter("com.lorvotor.shareplus.BROADCAST");
        filter.addCategory("com.lorvotor.shareplus.CONFIG");
        receiver = new ConfigResultReceiver();
        // A new receiver is made for each registration and tied to this activity's local broadcast
        // manager; unregister needs the same activity, which is why it is kept.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(receiver, filter);

        // Gives a newly registered listener a state right away; if the starting state is
        // LOAD_REMOTE_CONFIG, this call starts the service.
        onConfigResult(configResult);
    }

    public synchronized void unregister(){

        // The null check makes a second unregister, or one without a register, leave the broadcast
        // manager alone.
        if (receiver != null){
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
        activity = null;
        callback = null;
    }

    private final class ConfigResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The service delivers each result as a Serializable extra under this key.
            ConfigurationResult result = (ConfigurationResult) intent.getSerializableExtra("com.lorvotor.shareplus.config.RESULT");
            onConfigResult(result);
        }
    }

    private void onConfigResult(ConfigurationResult result){

        // States not handled below are ignored without calling the listener.
        final State state = result.getState();
        if (state == State.FINISHED_OK){
            callback.onConfigLoaded();
        }
        else if (state == State.LOAD_REMOTE_CONFIG) {
            requestRemoteLoad();
        }
        else if (state == State.WAITING_FOR_CREDENTIALS){
            callback.onCredentialsNeeded(result);
        }
        else if (state == State.WAITING_FOR_RETRY){
            callback.onRetryNeeded(result);
        }
        else if (state == State.FINISHED_ERROR){
            callback.onRefreshFailed();
        }
    }

    public synchronized void requestRemoteLoad() {
        Intent intent = new Intent(activity, ConfigurationBackgroundService.class);
        // Sends the same operation value as requestConfigReload; requestConfigRefresh sends a
        // different one.
        intent.putExtra("com.lorvotor.shareplus.config.OPERATION", 1);
        activity.startService(intent);
    }

    public synchronized void requestConfigRefresh() {
        Intent intent = new Intent(activity, ConfigurationBackgroundService.class);
        intent.putExtra("com.lorvotor.shareplus.config.OPERATION", 2);
        activity.startService(intent);
    }

    public synchronized void requestConfigReload(){
        Intent intent = new Intent(activity, ConfigurationBackgroundService.class);
        intent.putExtra("com.lorvotor.shareplus.config.OPERATION", 1);
        activity.startService(intent);
    }
}
