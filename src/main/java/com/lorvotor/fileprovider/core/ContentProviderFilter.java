/*
 * Holds a global switch and a per-provider settings map, both set only through apply. It reports a
 * provider as enabled by reading the "Enabled" entry of that provider's nested map.
 */
package com.lorvotor.fileprovider.core;

import java.util.Map;

public final class ContentProviderFilter implements ProviderFilter {
  private boolean enabled;
  private Map<String, Object> settings;


  @Override
  public String getName() {
    return "ContentProviders";
  }


  @Override
  public void apply(Boolean enabled, Map<String, Object> settings) {
    // The Boolean is unboxed here, so passing null throws NullPointerException.
    this.enabled = enabled;
    this.settings = settings;
  }


  @Override
  public boolean isEnabled() {
    return enabled;
  }


  @Override
  public boolean isEnabled(String providerId) {
    Map<String, Object> providerSettings = lookupSettings(providerId);

    if (providerSettings == null)
      return false;

    // Only Boolean.TRUE counts. A missing entry, false, or a non-Boolean value such as the string
    // "true" all give false.
    return Boolean.TRUE.equals(providerSettings.get("Enabled"));
  }


  @SuppressWarnings("unchecked")
  private Map<String, Object> lookupSettings(String providerId) {
    // Returns null if apply has not run yet, if the id is absent, or if its value is not a Map.
    // The cast is unchecked, so the inner keys are taken to be strings.
    if (settings == null || !settings.containsKey(providerId))
      return null;

    Object providerSettings = settings.get(providerId);
    return (providerSettings instanceof Map<?, ?>) ? (Map<String, Object>) providerSettings : null;
  }
}
