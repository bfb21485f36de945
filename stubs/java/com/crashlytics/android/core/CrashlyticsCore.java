// Stand-in for com.crashlytics.android.core.CrashlyticsCore (crash reporting; the Fabric SDK is not
// served by Maven Central): holds no settings, since nothing is reported.
package com.crashlytics.android.core;

public class CrashlyticsCore {

	public static class Builder {

		public Builder disabled(boolean disabled) {
			return this;
		}

		public CrashlyticsCore build() {
			return new CrashlyticsCore();
		}
	}
}
