// Stand-in for com.crashlytics.android.answers.CustomEvent (event analytics; the Fabric SDK is not
// served by Maven Central): attributes are dropped, since events go nowhere.
package com.crashlytics.android.answers;

public class CustomEvent {

	public CustomEvent(String eventName) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		return this;
	}
}
