/*
 * Keeps handlers in a hash map keyed by provider id. A handler is found either directly by id or
 * from a key, through PathUtils' first-segment or provider-id helpers.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPProviderNotFoundException;

import java.util.HashMap;
import java.util.Map;

public final class MapProviderRegistry<T> implements ProviderRegistry<T> {
	private Map<String, T> map = new HashMap<String, T>();
	
	@Override
	public void register(String providerId, T handler) {
		// Registering an id a second time replaces the earlier handler.
		map.put(providerId, handler);
	}

	@Override
	public T getProvider(String providerId) throws FPProviderNotFoundException {
		T result = map.get(providerId);
		// A null handler stored under an id counts as absent, so looking it up throws like an
		// unknown id.
		if (result == null) {
			throw new FPProviderNotFoundException();
		} else {
			return result;
		}
	}

	@Override
	public T getProviderForKey(String sourceKey) throws FPProviderNotFoundException {
		return getProvider(PathUtils.getFirstSegment(sourceKey));
	}

	@Override
	public T getProviderForSource(String sourceKey) throws FPProviderNotFoundException {
		return getProvider(PathUtils.getProviderId(sourceKey));
	}
}
