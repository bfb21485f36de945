/*
 * Turns a ProviderFilter into a SourceFilter. A provider is hidden exactly when the filter reports
 * it as not enabled.
 */
package com.lorvotor.fileprovider.core;

public final class NegatedFilter implements SourceFilter {
  private ProviderFilter filter;


  public NegatedFilter(ProviderFilter filter) {
    this.filter = filter;
  }


  @Override
  public boolean isHidden(String providerId) {
    return !filter.isEnabled(providerId);
  }
}
