// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served by Maven Central): starting
// the kits does nothing, so no crash or event data leaves the app.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
