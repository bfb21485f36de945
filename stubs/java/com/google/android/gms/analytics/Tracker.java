// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics of Play services, not
// served by Maven Central): hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void setAppName(String appName) {
	}

	public void send(Map<String, String> hit) {
	}
}
