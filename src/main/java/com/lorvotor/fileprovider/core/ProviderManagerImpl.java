package com.lorvotor.fileprovider.core;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.SourceAuthorizer;
import com.lorvotor.fileprovider.callbacks.StringResultCallback;

/**
 * Keeps per-provider add-source launchers and removal handlers. Lookups throw FPProviderNotFoundException
 * when nothing is registered.
 */
public final class ProviderManagerImpl implements SourceAuthorizer {
	public void registerLauncher(String providerId, ActivityAuthHook launcher) {
		launchers.register(providerId, launcher);
	}

	public void registerHandler(String providerId,	StringResultCallback handler) {
		handlers.register(providerId, handler);
	}

	@Override
	public <TActivity extends Activity & ActivityResultRegistry> void addSourceFromActivity(String sourceKey, TActivity activity) throws FPProviderNotFoundException {
		CoreRegistry.getInstance().getDownloadHandler().logAdd(sourceKey);
		launchers.getProviderForKey(sourceKey).prepareActivity(activity);
	}

	@Override
	public void removeSource(String sourceKey) throws FPProviderNotFoundException {
		// The handler is chosen by the key's first path segment and receives the whole key.
		handlers.getProviderForKey(sourceKey).onResult(sourceKey);
	}

	private ProviderRegistry<ActivityAuthHook> launchers = new MapProviderRegistry<ActivityAuthHook>();
	private ProviderRegistry<StringResultCallback> handlers = new MapProviderRegistry<StringResultCallback>();
}
