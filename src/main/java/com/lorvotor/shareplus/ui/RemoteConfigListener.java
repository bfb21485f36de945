package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.config.remote.ConfigurationResult;

/**
 * Callbacks for a remote configuration result: loaded, credentials needed, failure and retry needed.
 */
public interface RemoteConfigListener {
    void onConfigLoaded();

    void onCredentialsNeeded(ConfigurationResult result);

    void onRefreshFailed();

    void onRetryNeeded(ConfigurationResult result);
}
