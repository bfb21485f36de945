// Stand-in for com.crashlytics.android.Crashlytics (crash reporting; the Fabric SDK is not served by
// Maven Central): reports nothing and records nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public static void setUserEmail(String email) {
	}

	public static void logException(Throwable throwable) {
	}

	public static class Builder {

		public Builder core(CrashlyticsCore core) {
			return this;
		}

		public Crashlytics build() {
			return new Crashlytics();
		}
	}
}
