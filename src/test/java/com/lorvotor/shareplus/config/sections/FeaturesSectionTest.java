/*
 * Checks that FeaturesSection hands each named entry of a configuration map to its feature object,
 * and that ConfigSection reads the ConfigManager keys, ignores a value that is not a map and
 * resets on an empty one.
 */
package com.lorvotor.shareplus.config.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.config.ConfigItem;
import com.lorvotor.fileprovider.core.ContentProviderFilter;
import com.lorvotor.shareplus.config.features.AuthenticationSettings;
import com.lorvotor.shareplus.config.features.GlobalSearchSettings;
import com.lorvotor.shareplus.field.AuthType;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesSectionTest {

	@Test
	public void featuresTakeTheirEntriesFromTheConfiguration() {
		GlobalSearchSettings search = new GlobalSearchSettings();
		ContentProviderFilter providers = new ContentProviderFilter();
		AuthenticationSettings auth = new AuthenticationSettings();
		List<ConfigItem> items = List.of(search, providers, auth);

		// GoogleDrive's Enabled is the string "true", and the assertions show only a Boolean
		// enables a provider.
		new FeaturesSection(items).setValue(Map.of(
				"GlobalSearch", Map.of("Enabled", true),
				"ContentProviders", Map.of("Enabled", true, "Settings", Map.of(
						"Dropbox", Map.of("Enabled", true),
						"GoogleDrive", Map.of("Enabled", "true"))),
				"AuthenticationSettings", Map.of("Settings", Map.of(
						"WebLoginSettings", Map.of("F5HeuristicEnabled", true)))));

		assertTrue(search.isEnabled());
		assertTrue(providers.isEnabled("Dropbox"));
		assertFalse(providers.isEnabled("GoogleDrive"));
		// A provider with no entry counts as disabled.
		assertFalse(providers.isEnabled("Smb"));
		assertTrue(auth.isF5HeuristicEnabled());

		// A non-map GlobalSearch value turns search off, while ContentProviders, absent here,
		// keeps its earlier state.
		new FeaturesSection(items).setValue(Map.of("GlobalSearch", "off"));
		assertFalse(search.isEnabled());
		assertTrue(providers.isEnabled("Dropbox"));
	}

	@Test
	public void configSectionReadsRemoteConfigurationSettings() {
		ConfigSection section = new ConfigSection();
		section.setValue(Map.of("ConfigurationURL", "https://portal.example/config.plist",
				"ConfigurationAccountName", "Work", "MustLoadRemoteConfig", true,
				"ConfigurationAuthProviderID", 2));
		assertEquals("https://portal.example/config.plist", section.getConfigUrl());
		assertEquals("Work", section.getConfigAccountName());
		assertTrue(section.isMustLoadRemoteConfig());
		// Provider id 2 is read as SharePointOnline.
		assertEquals(AuthType.SharePointOnline, section.getAuthProvider());

		// A non-map value is ignored and the earlier values stay.
		section.setValue("not a map");
		assertEquals("Work", section.getConfigAccountName());
		// An empty map resets every field: URL null, flag false, provider WindowsBased.
		section.setValue(Map.of());
		assertNull(section.getConfigUrl());
		assertFalse(section.isMustLoadRemoteConfig());
		assertEquals(AuthType.WindowsBased, section.getAuthProvider());
	}
}
