/*
 * Snapshot of one configuration step, passed through broadcasts as a Serializable extra. Its
 * fields are set only in the constructors. Every RemoteConfigLoader result passes the
 * must-load-remote flag as canRetry. Only WAITING_FOR_CREDENTIALS results fill in the account
 * name, URL and auth type; the others leave them null.
 */
package com.lorvotor.shareplus.config.remote;

import com.lorvotor.shareplus.field.AuthType;

import java.io.Serializable;

public class ConfigurationResult implements Serializable {

    /**
     * Terminal states are FINISHED_OK and FINISHED_ERROR. Once in either, load and applyRemote
     * only echo the state back.
     */
    public enum State {
        NONE,
        STARTED,
        LOAD_REMOTE_CONFIG,
        CONFIG_LOADED,
        WAITING_FOR_CREDENTIALS,
        WAITING_FOR_RETRY,
        FINISHED_OK,
        FINISHED_ERROR,
    }

    private State state;
    private String accountName;
    private String remoteUrl;
    private AuthType credentials;
    private boolean canRetry;

    public ConfigurationResult(State s, boolean canRetry) {
        this.state = s;
        this.canRetry = canRetry;
    }

    public ConfigurationResult(State s, String accountName, String remoteUrl, AuthType credentials, boolean canRetry) {
        this.state = s;
        this.accountName = accountName;
        this.remoteUrl = remoteUrl;
        this.credentials = credentials;
        this.canRetry = canRetry;
    }

    public final State getState() {
        return state;
    }

    public final String getAccountName() {
        return accountName;
    }

    public final AuthType getCredentials() {
        return credentials;
    }

    public final String getRemoteUrl() {
        return remoteUrl;
    }

    public final boolean getCanRetry() {
        return canRetry;
    }
}
