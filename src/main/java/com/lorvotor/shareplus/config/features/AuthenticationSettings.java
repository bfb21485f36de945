/*
 * Configuration item that records only whether the session-cookie heuristic is on, and reports
 * itself enabled whatever the configuration says.
 */
package com.lorvotor.shareplus.config.features;

import java.util.Map;

public final class AuthenticationSettings implements AuthenticationSettingsSpec {

	private boolean f5HeuristicEnabled = false;

	@Override
	public String getName() {
		return "AuthenticationSettings";
	}

	@Override
	public void apply(Boolean enabled, Map<String, Object> settings) {
		// settings are null when the feature entry has no "Settings" map
		Object webLoginSettings = settings != null ? settings.get("WebLoginSettings") : null;
		// The flag changes only when a WebLoginSettings map is present, and is then true only for
		// Boolean true; a missing key sets it false.
		if (webLoginSettings instanceof Map) {
			Map<String, Object> props = (Map<String, Object>) webLoginSettings;
			f5HeuristicEnabled = Boolean.TRUE.equals(props.get("F5HeuristicEnabled"));
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isF5HeuristicEnabled() {
		return f5HeuristicEnabled;
	}
}
