// Stand-in for com.crashlytics.android.answers.Answers (event analytics; the Fabric SDK is not served
// by Maven Central): custom events are dropped.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

	public static Answers getInstance() {
		return new Answers();
	}

	public void logCustom(CustomEvent event) {
	}
}
