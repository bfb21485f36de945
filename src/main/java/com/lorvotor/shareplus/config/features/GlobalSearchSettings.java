/*
 * Feature flag for global search that mirrors the Enabled value of its configuration entry and
 * ignores any settings map.
 */
package com.lorvotor.shareplus.config.features;

import java.util.Map;

public final class GlobalSearchSettings implements FeatureSettings {

	private boolean enabled;

	@Override
	public String getName() {
		return "GlobalSearch";
	}

	@Override
	public void apply(Boolean enabled, Map<String, Object> settings) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
