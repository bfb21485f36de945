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
