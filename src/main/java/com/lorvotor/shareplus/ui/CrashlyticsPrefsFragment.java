/*
 * Builds its preference screen from the crashlytics_prefs XML resource in onCreate, after the base
 * fragment's own creation has run.
 */
package com.lorvotor.shareplus.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lorvotor.shareplus.R;

/**
 * Shows the preferences for configuring Crashlytics.
 */

public final class CrashlyticsPrefsFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.crashlytics_prefs);
    }
}
