/*
 * A ConfigItem that also answers whether a given provider id is enabled.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.config.ConfigItem;

public interface ProviderFilter extends ConfigItem {
  boolean isEnabled(String providerId);
}
