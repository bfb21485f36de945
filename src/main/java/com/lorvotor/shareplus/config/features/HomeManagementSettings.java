package com.lorvotor.shareplus.config.features;

import android.content.Context;

import com.lorvotor.config.ConfigItem;
import com.lorvotor.shareplus.api.AppHolder;
import com.lorvotor.shareplus.ui.LaunchpadUnpacker;

import java.util.Map;

/**
 * The home management settings are enabled when the feature is available at construction, turned
 * on by the configuration and the launchpad bundle is present.
 */
public final class HomeManagementSettings implements ConfigItem {

	private boolean enabled;

	private boolean featureEnabled;

	private Context context;

	public HomeManagementSettings(Context ctx, boolean isFeatureEnabled) {
		this.featureEnabled = isFeatureEnabled;
		this.context = ctx;
	}

	@Override
	public String getName() {
		return "HomeManagement";
	}

	@Override
	public void apply(Boolean enabled, Map<String, Object> settings) {
		final LaunchpadUnpacker lunpack = AppHolder.getInstance().getUiManager();
		// The bundle check runs only when enabled is true, because && short-circuits. The result
		// stays fixed until the next apply.
		this.enabled = enabled && lunpack.isBundlePresent(context);
	}

	@Override
	public boolean isEnabled() {
		// featureEnabled is set at construction and can override whatever the configuration says.
		return featureEnabled && enabled;
	}
}
