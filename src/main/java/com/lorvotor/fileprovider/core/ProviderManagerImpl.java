package com.lorvotor.fileprovider.core;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.SourceAuthorizer;
import com.lorvotor.fileprovider.callbacks.StringResultCallback;

/**
 * Keeps per-provider authorization hooks and launchers. Lookups throw FPProviderNotFoundException
 * when nothing is registered.
 */
public final class ProviderManagerImpl implements SourceAuthorizer {
	public void registerLauncher(String providerId, ActivityAuthHook handler) {
		handlers.register(providerId, handler);
	}

	public void registerHandler(String providerId,	StringResultCallback launcher) {
		launchers.register(providerId, launcher);
	}

	@Override
	public <TActivity extends Activity & ActivityResultRegistry> void addSourceFromActivity(String sourceKey, TActivity activity) throws FPProviderNotFoundException {
		CoreRegistry.getInstance().getDownloadHandler().logAdd(sourceKey);
		handlers.getProviderForKey(sourceKey).prepareActivity(activity);
	}

	@Override
	public void removeSource(String sourceKey) throws FPProviderNotFoundException {
		// The launcher is chosen by the key's first path segment and receives the whole key.
		launchers.getProviderForKey(sourceKey).onResult(sourceKey);
	}

	private ProviderRegistry<ActivityAuthHook> handlers = new MapProviderRegistry<ActivityAuthHook>();
	private ProviderRegistry<StringResultCallback> launchers = new MapProviderRegistry<StringResultCallback>();
}
