// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): keeps
// the licence start-up loaded, an unloaded (free) one until then.
package com.lorvotor.license;

/**
 * Keeps the licence that start-up loaded. Before that it holds an unloaded licence.
 */
public final class LicenseHolder {
	private static final LicenseHolder instance = new LicenseHolder();

	private volatile LicenseManager license = new LicenseManager();

	private LicenseHolder() {
	}

	public static LicenseHolder getInstance() {
		return instance;
	}

	public LicenseManager getLicense() {
		return license;
	}

	public void setLicense(LicenseManager license) {
		this.license = license;
	}
}
