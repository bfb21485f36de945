/*
 * Pushes the Features configuration map into a fixed list of feature items given at construction.
 * Each item looks up its own entry by its name and receives an enabled flag plus an optional
 * settings map.
 */
package com.lorvotor.shareplus.config.sections;

import com.lorvotor.config.ConfigItem;
import com.lorvotor.config.ConfigValue;

import java.util.List;
import java.util.Map;

/**
 * Describes the configuration for the supported app services.
 */
public final class FeaturesSection implements ConfigValue {

	private List<ConfigItem> features;

	public FeaturesSection(List<ConfigItem> features) {
		this.features = features;
	}

	@Override
	public String getValue() {
		return "Features";
	}

	/**
	 * Sets the status of each feature as described by the configuration.
	 */
	@Override
	public void setValue(Object input) {
		Object rawFeatures = input;
		if (rawFeatures instanceof Map) {
			Map<String, Object> featuresMap = (Map<String, Object>) rawFeatures;
			for (ConfigItem feature : features) {
				applyFeature(featuresMap, feature);
			}
		}
	}

	public void applyFeature(Map<String, Object> data, ConfigItem feature) {
		final String featureKey = feature.getName();
		Object rawSpec = data.get(featureKey);
		// Items without an entry are never called and keep their current state.
		if (rawSpec != null) {
			Map<String, Object> spec = null;
			boolean isEnabled = false;
			// A non-map entry still reaches apply, as disabled with null settings; Enabled counts
			// only when it is Boolean true, and a non-map Settings value becomes null.
			if (rawSpec instanceof Map) {
				Map<String, Object> featureDetails = (Map<String, Object>) rawSpec;
				isEnabled = Boolean.TRUE.equals(featureDetails.get("Enabled"));
				Object rawSettings = featureDetails.get("Settings");
				if (rawSettings instanceof Map) {
					spec = (Map<String, Object>) rawSettings;
				}
			}
			feature.apply(isEnabled, spec);
		}
	}
}
