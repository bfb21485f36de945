// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): the
// edition gates, answered from the held licence (the free edition here) and the subscription state.
package com.lorvotor.license;

/**
 * Answers the free-edition and enterprise gates from the held licence and the subscription state.
 */
public final class LicenseChecker {
	private static final LicenseChecker instance = new LicenseChecker();

	/**
	 * Set by a verified purchase, or by a restore that finds one: lifts the free edition's limits.
	 */
	private volatile boolean forcedFree;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		return instance;
	}

	public LicenseType getEdition() {
		return LicenseHolder.getInstance().getLicense().getEdition();
	}

	public boolean isNotEnterprise() {
		return getEdition() != LicenseType.ENTERPRISE;
	}

	/**
	 * True for a non-enterprise edition without a purchased subscription.
	 */
	public boolean isFree() {
		return isNotEnterprise() && !forcedFree;
	}

	public void setForcedFree(boolean forcedFree) {
		this.forcedFree = forcedFree;
	}
}
