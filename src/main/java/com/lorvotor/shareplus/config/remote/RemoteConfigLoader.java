/*
 * Builds the app configuration in two phases and pushes the resulting values to a list of
 * ConfigValue consumers. load parses the bundled plist as defaults and overlays the cached remote
 * copy. It then either settles at once or, when the ConfigManager section names a URL, parks in
 * LOAD_REMOTE_CONFIG. applyRemote then downloads the remote chain, rewrites the cache and notifies
 * consumers, while finish settles with the values already loaded. The shared state field, guarded
 * by the synchronized entry points, makes FINISHED_OK and FINISHED_ERROR final for load and
 * applyRemote. load is expected first, since only it fills defaults.
 */
package com.lorvotor.shareplus.config.remote;

import android.content.Context;
import android.util.Log;

import com.lorvotor.config.ConfigValue;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.config.remote.ConfigurationResult.State;
import com.lorvotor.shareplus.config.sections.AccountsSection;
import com.lorvotor.shareplus.config.sections.ConfigSection;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.PListParser;
import com.lorvotor.utils.PListParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class RemoteConfigLoader {

    /**
     * Each consumer's getValue() is the key looked up in the loaded map; see notifyConsumers.
     */
    private List<ConfigValue> consumers;
    private State state;
    /**
     * View over the ConfigManager section. Every caller re-points it with setValue before reading
     * URL, account or flags.
     */
    private ConfigSection settings;
    /**
     * Bundled config parsed by readLocal. It also acts as the key and type template that remote
     * values must match to be kept.
     */
    private Map<String, Object> defaults;
    /**
     * Effective values: defaults overlaid with the latest remote plist. They are rebuilt on each
     * read or fetch rather than accumulated across fetches.
     */
    private Map<String, Object> loadedValues;

    public RemoteConfigLoader(List<ConfigValue> storages) {

        state = State.NONE;

        settings = new ConfigSection();

        defaults = new HashMap<String, Object>();
        loadedValues = new HashMap<String, Object>();
        consumers = storages;
    }

    public synchronized ConfigurationResult load(InputStream configStream) {

        ConfigurationResult result;
        try {
            if (state == State.FINISHED_OK || state == State.FINISHED_ERROR) {
                result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
            }
            else {
                state = State.STARTED;

                readLocal(configStream);

                boolean hasUrl = hasRemoteUrl();
                // finish runs even when a URL exists, so consumers get the local or cached values
                // at once. The exception is a mandatory remote config, where finish holds those
                // values back and records FINISHED_ERROR.
                result = finish();

                // This replaces the FINISHED state that finish just set; otherwise the later
                // applyRemote call would return it immediately without fetching.
                if (hasUrl) {
                    state = State.LOAD_REMOTE_CONFIG;
                    result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
                }
            }
        } catch (PListParserException ex) {
            ExceptionLogger.logError("ConfigurationService", ex);
            state = State.WAITING_FOR_RETRY;
            result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
        }

        return result;
    }

    /**
     * StringUtils.isEmpty treats both a missing and an empty ConfigUrl as no remote source.
     */
    private boolean hasRemoteUrl() {
        Object value = loadedValues.get("ConfigManager");
        settings.setValue(value);

        return !StringUtils.isEmpty(settings.getConfigUrl());
    }

    /**
     * Only a fetch ending in CONFIG_LOADED notifies consumers and reaches FINISHED_OK.
     * WAITING_FOR_CREDENTIALS and WAITING_FOR_RETRY results are returned as they are, leaving the
     * state open so the call can be repeated.
     */
    public synchronized ConfigurationResult applyRemote() {
        ConfigurationResult result ;

        try {
            if (state == State.FINISHED_OK || state == State.FINISHED_ERROR) {
                result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
            }
            else {
                result = loadRemote();
                if (result.getState() == State.CONFIG_LOADED) {
                    notifyConsumers(loadedValues);
                    state = State.FINISHED_OK;
                    result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
                }
            }
        } catch (PListParserException ex) {
            ExceptionLogger.logError("ConfigurationService", ex);
            state = State.WAITING_FOR_RETRY;
            result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
        }

        return result;
    }

    /**
     * Settles with whatever loadedValues holds. A mandatory remote config yields FINISHED_ERROR
     * with no notification, since local values alone do not satisfy it; otherwise consumers
     * receive the values and the state is FINISHED_OK. Unlike load and applyRemote, it has no
     * guard against an already terminal state.
     */
    public synchronized ConfigurationResult finish() {
        ConfigurationResult result;

        Object value = loadedValues.get("ConfigManager");
        settings.setValue(value);
        if (settings.isMustLoadRemoteConfig()) {
            state = State.FINISHED_ERROR;
            result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
        } else {
            notifyConsumers(loadedValues);
            state = State.FINISHED_OK;
            result = new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
        }
        return result;
    }

    /**
     * Each downloaded plist may carry its own ConfigManager URL, which is followed next. Example:
     * local points to A, A points to B, B points to B; A and B are fetched and the loop ends
     * holding B's values. The account for each fetch is found by name in the Accounts of the
     * config currently in hand.
     */
    private ConfigurationResult loadRemote() throws PListParserException {
        Object value = loadedValues.get("ConfigManager");
        settings.setValue(value);

        // Starting from the loaded values means the first account lookup sees the local and cached
        // Accounts.
        Map<String, Object> tempValues = new HashMap<String, Object>(loadedValues);

        File tempFile = null;

        ItemFields configAccount = null;
        AccountsSection accounts = new AccountsSection();

        String remoteUrl = null;
        // follow the configured URLs until one points to itself or none is left
        while (!StringUtils.isEmpty(settings.getConfigUrl()) && !settings.getConfigUrl().equals(remoteUrl)) {

            String accountName = settings.getConfigAccountName();

            configAccount = accounts.findAccount(tempValues.get("Accounts"), accountName);

            remoteUrl = settings.getConfigUrl();

            Log.i("ConfigurationService", "loadRemoteIfNecessary - remoteUrl: " + remoteUrl);

            try {
                tempFile = fetchRemote(remoteUrl, configAccount, settings.getAuthProvider());
                tempValues = PListParser.parse(tempFile);
            } catch (URISyntaxException e) {
                ExceptionLogger.logError("ConfigurationService", e);
                ServiceLocator.getSyncService().releaseAccount(configAccount);

                // On failure, loadedValues become the defaults plus the last config that parsed
                // successfully, so earlier hops in the chain are kept.
                loadedValues = withDefaults(tempValues);

                state = State.WAITING_FOR_RETRY;
                return new ConfigurationResult(state, settings.isMustLoadRemoteConfig());

            } catch (ServiceException e) {
                ExceptionLogger.logError("ConfigurationService", e);
                ServiceLocator.getSyncService().releaseAccount(configAccount);

                loadedValues = withDefaults(tempValues);

                // A silent service error yields a credentials request. It carries the matched
                // account's title, or the configuration account's when none matched, plus the URL
                // and auth provider for the receiver.
                if (e.isSilent()) {
                    ItemFields account = configAccount;
                    if (account == null) {
                        account = accounts.getConfigurationAccount();
                    }
                    state = State.WAITING_FOR_CREDENTIALS;
                    return new ConfigurationResult(state, account.getTitle(), settings.getConfigUrl(), settings.getAuthProvider(), settings.isMustLoadRemoteConfig());
                } else {
                    state = State.WAITING_FOR_RETRY;
                    return new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
                }
            }

            value = tempValues.get("ConfigManager");
            settings.setValue(value);
        }

        // Reached only when the loop ends without error. configAccount is the account from the
        // last fetch, or null if no fetch ran.
        ServiceLocator.getSyncService().releaseAccount(configAccount);

        // once a new config has been received we want the previous remote values to be overridden -
        // NOT merged together
        loadedValues = withDefaults(tempValues);
        state = State.CONFIG_LOADED;
        return new ConfigurationResult(state, settings.isMustLoadRemoteConfig());
    }

    /**
     * Builds a fresh top-level map, so the defaults map itself gains or loses no top-level
     * entries.
     */
    private Map<String, Object> withDefaults(Map<String, Object> source) {
        Map<String, Object> result = new HashMap<String, Object>(defaults);
        mergeInto(result, source);
        return result;
    }

    // only keys already present in the target with a value of the same type are overridden
    private void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        // Example: target {Timeout=30, Name=a}, source {Timeout=60, Name=5, Extra=x}. Timeout
        // becomes 60; Name stays a because Integer differs from String; Extra is dropped because
        // the target lacks that key.
        for (final Map.Entry<String, Object> entry : source.entrySet()) {
            final Object sourceVal = entry.getValue();
            
            // A null value never clears a default.
            if ( sourceVal == null ) {
                continue;
            }
            
            final String key = entry.getKey();
            
            if ( target.containsKey(key) ) {
                Object targetVal = target.get(key);

                // Nested dictionaries are merged key by key under the same rule instead of being
                // replaced as a whole.
                if ( targetVal instanceof Map && sourceVal instanceof Map ) {
                    mergeInto((Map<String, Object>)targetVal, (Map<String, Object>)sourceVal);
                    continue;
                }
                
                if ( targetVal.getClass().equals( sourceVal.getClass() ) ) {
                    target.put(key, sourceVal);
                }                
            } 
        }
    }

    /**
     * Downloads into the cache file path, so each hop overwrites remote_config.plist and the file
     * ends up holding the last config fetched. A missing account becomes a blank ItemFields with
     * an empty kind. The URI is parsed before sending, so a malformed URL throws
     * URISyntaxException with no request made.
     */
    private File fetchRemote(String url, ItemFields configAccount, AuthType authType) throws URISyntaxException, ServiceException {

        if (configAccount == null) {
            configAccount = new ItemFields();
            configAccount.setKind("");
        }

        SiteSettings site = new SiteSettings();
        site.setId(-1);
        site.setSiteUrl(url);
        site.setScope(authType);
        site.setAccount(configAccount);

        URI uri = new URI(url);

        File file = cacheFile();

        ServiceLocator.getRemoteClient().send(uri, file.getAbsolutePath(), site, new ServiceCallContext());

        return file;
    }

    /**
     * Replaces both defaults and loadedValues. Without a cache file the effective values equal the
     * bundled defaults; with one, the cached values overlay them under mergeInto's rule.
     */
    private void readLocal(InputStream configStream) throws PListParserException {
        defaults = PListParser.parse(configStream);

        loadedValues = new HashMap<String, Object>(defaults);

        File file = cacheFile();
        if (file.exists()) {
            Map<String, Object> remoteMap = PListParser.parse(file);
            loadedValues = withDefaults(remoteMap);
        }
    }

    /**
     * readLocal reads this path and fetchRemote writes to it; it lives in the app-private files
     * directory.
     */
    private File cacheFile() {
        AppContextHolder holder = AppContextHolder.getInstance();
        Context context = holder.getContext();

        File dir = context.getFilesDir();
        return new File(dir, "remote_config.plist");
    }

    /**
     * A consumer whose key is missing or maps to null keeps its current value.
     */
    private void notifyConsumers(Map<String, Object> values) {

        for (ConfigValue consumer : consumers) {

            Object value = values.get(consumer.getValue());

            if (value != null)
                consumer.setValue(value);
        }
    }

    /**
     * Returns an open stream over the bundled config.plist asset, suitable for load. An
     * IOException from the asset manager is rethrown unchecked.
     */
    public static InputStream openBundledConfig() {
        AppContextHolder holder = AppContextHolder.getInstance();
        Context context = holder.getContext();

        try {
            return context.getAssets().open("config.plist");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
