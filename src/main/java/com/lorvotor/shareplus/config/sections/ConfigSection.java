package com.lorvotor.shareplus.config.sections;

import com.lorvotor.config.ConfigValue;
import com.lorvotor.shareplus.field.AuthType;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Settings for loading the remote configuration.
 */
public final class ConfigSection implements ConfigValue {

	private String configUrl;
	private String configAccountName;
	private AuthType authProvider;
	private boolean mustLoadRemoteConfig = false;

	/**
	 * Where the app can find the remote configuration.
	 */
	public String getConfigUrl() {
		return configUrl;
	}
	
	/**
	 * The name of the account on the client that can be used for loading the remote configuration.
	 */
	public String getConfigAccountName() {
		return configAccountName;
	}
	
	/**
	 * The authentication type that can be used for loading the remote configuration.
	 */
	public AuthType getAuthProvider() {
		return authProvider;
	}

	/**
	 * Indicates whether it is absolutely necessary for remote configuration to load.
	 */
	public boolean isMustLoadRemoteConfig() {
		return mustLoadRemoteConfig;
	}

	@Override
	public String getValue() {
		return "ConfigManager";
	}

	/**
	 * Reads the settings of this section.
	 */
	@Override
	public void setValue(Object input) {
		Object rawConfig = input;
		// Input that is not a map leaves every previously read value unchanged.
		if (rawConfig != null && rawConfig instanceof Map) {
			Map<String, Object> config = (Map<String, Object>) rawConfig;
			// Missing keys set the fields to null. A value of another type throws
			// ClassCastException.
			configUrl = (String) config.get("ConfigurationURL");
			configAccountName = (String) config.get("ConfigurationAccountName");
			// Only Boolean true makes loading mandatory; a missing key makes it optional.
			mustLoadRemoteConfig = BooleanUtils.isTrue((Boolean) config.get("MustLoadRemoteConfig"));
			// The id is null when the key is absent and is passed to fromNumber unchanged.
			authProvider = AuthType.fromNumber((Number) config.get("ConfigurationAuthProviderID"));
		}
	}
}
