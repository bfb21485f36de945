package com.lorvotor.shareplus.ui;

import android.preference.PreferenceActivity;

import com.lorvotor.shareplus.R;

import java.util.List;

/**
 * The app's settings: the headers of R.xml.prefs, each opening one of the settings screens. The
 * system's account settings open it through R.xml.account_prefs.
 */
public final class SettingsActivity extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.prefs, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return CrashlyticsPrefsFragment.class.getName().equals(fragmentName)
                || DiagnosticsPrefsFragment.class.getName().equals(fragmentName)
                || WebLoginPrefsFragment.class.getName().equals(fragmentName);
    }
}
