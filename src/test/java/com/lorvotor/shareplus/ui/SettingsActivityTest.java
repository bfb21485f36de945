/*
 * Checks that the account-settings entry declared in the app's authenticator XML opens a
 * preference screen, and that ticking its diagnostics checkbox makes the next HTTP client raise
 * the "org.apache.http" logger to FINEST. The test reads the XML the way the system does, starts
 * the activity named by that entry's intent, taps the diagnostics header, ticks a checkbox
 * preference, then creates a client and reads the logger level back.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorvotor.http.HttpClientFactory;
import com.lorvotor.shareplus.R;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	static final String ANDROID = "http://schemas.android.com/apk/res/android";

	/** The element's attribute as the system reads it from the app's XML resource. */
	static XmlResourceParser element(Resources res, int xml, String name) throws Exception {
		XmlResourceParser parser = res.getXml(xml);
		// The parser is walked from the start of the resource until it sits on the first element
		// with this name, so the caller can read that element's attributes; the loop stops only on
		// a match, so the element must be present.
		while (!name.equals(parser.getName())) {
			parser.next();
		}
		return parser;
	}

	@Test
	public void theAccountsSettingsEntryOpensTheSettingsWhoseDiagnosticsLogTheNextHttpSession() throws Exception {
		Screens.startApp();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// the system's account settings: the authenticator's account preferences, and the intent of their entry
		int accountPrefs = element(res, R.xml.authenticator, "account-authenticator").getAttributeResourceValue(ANDROID, "accountPreferences", 0);
		// The intent element in the account preferences XML names the activity by package and
		// class, which is how the system launches it.
		XmlResourceParser entry = element(res, accountPrefs, "intent");
		PreferenceActivity settings = (PreferenceActivity) Screens.start(new Intent().setClassName(
				entry.getAttributeValue(ANDROID, "targetPackage"), entry.getAttributeValue(ANDROID, "targetClass")));
		// The header titles in list order, each followed by a newline as Screens.texts joins them.
		assertEquals("Crash reports and usage data\nDiagnostics\nWeb sign-in\n", Screens.texts(settings.getListView()));

		Screens.tapItem(settings, settings.getListView(), header -> ((PreferenceActivity.Header) header).titleRes == R.string.settings_diagnostics);
		ListView checkboxes = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs)).getListView();
		// The level is cleared first so that the FINEST checked below can only come from create
		// reading the ticked preference, not from an earlier test in the same JVM.
		Logger.getLogger("org.apache.http").setLevel(null);
		Screens.tapItem(settings, checkboxes, preference -> preference instanceof CheckBoxPreference);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("logHttp", false));
		// An empty header map is enough; the client is created only for its effect on the logger.
		new HttpClientFactory().create(Map.of(), settings);
		assertEquals(Level.FINEST, Logger.getLogger("org.apache.http").getLevel());
		// The level is reset again so it does not carry into later tests that share the logger.
		Logger.getLogger("org.apache.http").setLevel(null);
	}
}
