// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served by Maven Central):
// with() starts the kits given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public final class Fabric {

	private static volatile List<Kit> kits = Arrays.asList();

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... started) {
		kits = Arrays.asList(started);
		return new Fabric();
	}

	public static boolean isStarted(Class<? extends Kit> type) {
		for (Kit kit : kits) {
			if (type.isInstance(kit)) {
				return true;
			}
		}
		return false;
	}
}
