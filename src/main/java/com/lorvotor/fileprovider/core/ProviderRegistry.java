/*
 * Registers items by key and looks them up by provider id, by a key's first segment, or by a
 * source's provider id.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPProviderNotFoundException;

public interface ProviderRegistry<T> {
	void register(String key, T item);
	T getProvider(String providerId) throws FPProviderNotFoundException;
	T getProviderForKey(String sourceKey) throws FPProviderNotFoundException;
	T getProviderForSource(String sourceKey) throws FPProviderNotFoundException;
}
