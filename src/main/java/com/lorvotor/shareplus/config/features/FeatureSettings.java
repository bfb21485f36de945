/*
 * Marker for feature configuration items; it adds no methods to ConfigItem.
 */
package com.lorvotor.shareplus.config.features;

import com.lorvotor.config.ConfigItem;

public interface FeatureSettings extends ConfigItem {
}
