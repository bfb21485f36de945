/*
 * Sends screen views and events to an analytics tracker whose ID comes from a string resource,
 * tagging every hit with an app name built from the current license edition. The opt-out flag
 * follows the boolean "trackingPreference" in the default shared preferences: it is read once in
 * the constructor and then updated by the change listener this object registers on itself. The
 * send methods are synchronized, so setting the app name on the shared tracker and sending the hit
 * stay paired when several threads report at once.
 */
package com.lorvotor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;

public final class AnalyticsTracker implements SharedPreferences.OnSharedPreferenceChangeListener {
    private com.google.android.gms.analytics.GoogleAnalytics analytics;
    private com.google.android.gms.analytics.Tracker tracker;

    public AnalyticsTracker(Context context) {
        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(ResourceStrings.getString2(R.string.google_analytics_tracking_id, new Object[0]));

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as false, so tracking stays enabled until the user opts out.
        analytics.setAppOptOut(preferences.getBoolean("trackingPreference", false));
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public synchronized void sendScreenView(String screenName) {
        tracker.setScreenName(screenName);

        // Add the app name to differentiate between editions
        updateAppName();

        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public synchronized void sendEvent(String category, String action, String label) {
        // Events without a numeric value are sent with value 0.
        sendEventWithValue(category, action, label, 0);
    }

    public synchronized void sendEventWithValue(String category, String action, String label, long value) {
        // Add the app name to differentiate between editions
        updateAppName();

        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setValue(value)
            .build());
    }

    private void updateAppName() {
        StringBuilder app = new StringBuilder();
        app.append("SharePlus");
        // The edition is looked up again on every hit, so a license change shows on the next hit;
        // an edition named "Pro" gives the app name "SharePlus - Pro".
        String edition = LicenseChecker.getInstance().getEdition().getName();
        app.append(" - ").append(edition);
        tracker.setAppName(app.toString());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("trackingPreference")) {
            analytics.setAppOptOut(sharedPreferences.getBoolean(key, false));
        }
    }
}
