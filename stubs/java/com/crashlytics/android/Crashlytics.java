// Stand-in for com.crashlytics.android.Crashlytics of the Crashlytics SDK (not served by Maven
// Central): reports go to the device log, and only while a kit that is not disabled is started.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static volatile Crashlytics started;
	private static volatile String userEmail;

	private final CrashlyticsCore core;

	Crashlytics(CrashlyticsCore core) {
		this.core = core;
	}

	public static void setUserEmail(String email) {
		userEmail = email;
	}

	public static void logException(Throwable e) {
		Crashlytics kit = started;
		if (kit != null && Fabric.isStarted(Crashlytics.class) && !kit.core.isDisabled()) {
			Log.e("Crashlytics", "Non-fatal exception for " + userEmail, e);
		}
	}

	public static class Builder {
		private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

		public Builder core(CrashlyticsCore core) {
			this.core = core;
			return this;
		}

		public Crashlytics build() {
			started = new Crashlytics(core);
			return started;
		}
	}
}
