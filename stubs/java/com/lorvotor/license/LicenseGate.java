// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): the
// enterprise gate, closed while the licence is the free edition.
package com.lorvotor.license;

/**
 * Gate for the enterprise-only features.
 */
public final class LicenseGate {
	private LicenseGate() {
	}

	public static boolean isEnterprise() {
		return !LicenseChecker.getInstance().isNotEnterprise();
	}
}
