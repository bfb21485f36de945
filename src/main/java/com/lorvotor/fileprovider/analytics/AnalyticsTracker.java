/*
 * Forwards provider events to the analytics tracker under one fixed category. Add events carry the
 * provider id as given, and Access events carry the id that PathUtils derives from the path.
 */
package com.lorvotor.fileprovider.analytics;

import com.lorvotor.fileprovider.core.PathUtils;

public final class AnalyticsTracker {

	private final com.lorvotor.utils.AnalyticsTracker tracker;

	public AnalyticsTracker(com.lorvotor.utils.AnalyticsTracker tracker) {
		this.tracker = tracker;
	}
	
	public void logAdd(String providerId) {
		tracker.sendEvent(
				"Content Provider Name",
				"Add",
				providerId);
	}

	public void logAccess(String path) {
		tracker.sendEvent(
				"Content Provider Name",
				"Access",
				PathUtils.getProviderId(path));
	}
}
