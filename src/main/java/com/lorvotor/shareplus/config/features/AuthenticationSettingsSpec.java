/*
 * Configuration item that also exposes the session-cookie heuristic flag.
 */
package com.lorvotor.shareplus.config.features;

import com.lorvotor.config.ConfigItem;

public interface AuthenticationSettingsSpec extends ConfigItem {
	boolean isF5HeuristicEnabled();
}
