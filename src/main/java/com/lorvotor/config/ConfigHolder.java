/*
 * Holds one process-wide set of configuration objects: a remote loader, a local feature section,
 * and several feature-setting and filter objects, each stored through a setter and read back
 * through its getter. Every field starts null, so each getter returns null until its matching
 * setter has run, and setup must come before reads. The fields are plain, unsynchronized
 * references, and a later setter call replaces the earlier value.
 */
package com.lorvotor.config;

import com.lorvotor.fileprovider.core.ProviderFilter;
import com.lorvotor.shareplus.config.features.FeatureSettings;
import com.lorvotor.shareplus.config.features.FeedbackSettings;
import com.lorvotor.shareplus.config.features.HomeManagementSettings;
import com.lorvotor.shareplus.config.remote.RemoteConfigLoader;
import com.lorvotor.shareplus.config.sections.FeaturesSection;

public final class ConfigHolder {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ConfigHolder INSTANCE = new ConfigHolder();

	public static ConfigHolder getInstance() {
		return INSTANCE;
	}

	private ConfigHolder() {
	}

	private RemoteConfigLoader remoteConfig;
	private FeaturesSection localConfig;
	private FeedbackSettings sharingConfig;
	private HomeManagementSettings uploadConfig;
	private FeatureSettings cacheConfig;
	private ProviderFilter fileConfig;

	public RemoteConfigLoader getRemoteConfig() {
		return remoteConfig;
	}

	public void setRemoteConfig(RemoteConfigLoader remoteConfig) {
		this.remoteConfig = remoteConfig;
	}

	public void setLocalConfig(FeaturesSection localConfig) {
		this.localConfig = localConfig;
	}

	public FeedbackSettings getSharingConfig() {
		return sharingConfig;
	}

	public void setSharingConfig(FeedbackSettings sharingConfig) {
		this.sharingConfig = sharingConfig;
	}

	public HomeManagementSettings getUploadConfig() {
		return uploadConfig;
	}

	public void setUploadConfig(HomeManagementSettings uploadConfig) {
		this.uploadConfig = uploadConfig;
	}

	public FeatureSettings getCacheConfig() {
		return cacheConfig;
	}

	public void setCacheConfig(FeatureSettings cacheConfig) {
		this.cacheConfig = cacheConfig;
	}

	public ProviderFilter getFileConfig() {
		return fileConfig;
	}

	public void setFileConfig(ProviderFilter fileConfig) {
		this.fileConfig = fileConfig;
	}
}
