// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics of Play services,
// not served by Maven Central): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void setAppOptOut(boolean optOut) {
	}
}
