/*
 * Wires one session-cookie check, driven by the given authentication settings, into a composite as
 * both its request check and its list check.
 */
package com.lorvotor.shareplus.auth.setup;

import com.lorvotor.shareplus.auth.cookie.CompositeCookieCheck;
import com.lorvotor.shareplus.auth.cookie.MrhSessionCheck;
import com.lorvotor.shareplus.config.features.AuthenticationSettingsSpec;

public final class MrhSessionSetup {
	public static void setupSessionCheck(final CompositeCookieCheck composite, final AuthenticationSettingsSpec settings) {
		MrhSessionCheck mrh = new MrhSessionCheck(settings);
		composite.addRequestCheck(mrh);
		composite.addListCheck(mrh);
	}
}
