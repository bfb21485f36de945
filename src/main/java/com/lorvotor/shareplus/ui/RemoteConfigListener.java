package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.config.remote.ConfigurationResult;

/**
 * Callbacks for a remote configuration refresh: start, success, failure and change.
 */
public interface RemoteConfigListener {
    void onRefreshStarted();

    void onRefreshed(ConfigurationResult result);

    void onRefreshFailed();

    void onConfigChanged(ConfigurationResult result);
}
