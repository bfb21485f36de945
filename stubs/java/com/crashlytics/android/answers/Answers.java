// Stand-in for com.crashlytics.android.answers.Answers of the Answers SDK (not served by Maven
// Central): custom events go to the device log once the kit is started.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
		if (Fabric.isStarted(Answers.class)) {
			Log.i("Answers", event.toString());
		}
	}
}
