/*
 * Process-wide wrapper that sets up crash reporting and analytics once, then forwards exceptions
 * and custom events. init runs at most once per instance and later calls are ignored. Until init
 * has run, logException and logEvent do nothing; all three methods are synchronized on the single
 * instance.
 */
package com.lorvotor.shareplus.xmlparse;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

/**
 * Helper wrapper around our usage of Crashlytics.
 */
public final class CrashlyticsHelper {
	
	private static CrashlyticsHelper instance = new CrashlyticsHelper();

	public static CrashlyticsHelper getInstance() {
		return instance;
	}
	
	private boolean initialized = false;
	
	private CrashlyticsHelper() {
	}

	public synchronized void init(Context appContext, String email) {
		if (initialized) {
			return;
		}
		
		initialized = true;

		// The preference defaults to false, so the reporting core stays enabled unless the stored
		// value is true.
		boolean optOutSelected = PreferenceManager.getDefaultSharedPreferences(appContext)
				.getBoolean(
						"crashReportPreference",
						false);
		Crashlytics crashlytics = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder()
						.disabled(optOutSelected).build())
				.build();
		Fabric.with(appContext, crashlytics, new com.crashlytics.android.answers.Answers());

		Crashlytics.setUserEmail(email);
	}

	public synchronized void logException(Throwable e) {
		if (!initialized) {
			return;
		}
		
		Crashlytics.logException(e);
	}

	public synchronized void logEvent(CustomEvent event) {
		if (!initialized) {
			return;
		}
		
		Log.d("CrashlyticsHelper", "Logging custom event: " + event);

		com.crashlytics.android.answers.Answers.getInstance().logCustom(event);
	}
}
