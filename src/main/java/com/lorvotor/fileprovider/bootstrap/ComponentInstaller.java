package com.lorvotor.fileprovider.bootstrap;

/**
 * Installs the components of a provider.
 */
public interface ComponentInstaller {
	/**
	 * ComponentRegistrar calls prepare on the argument before reading any of its components.
	 */
	void install(ProviderComponents registrar);
}
