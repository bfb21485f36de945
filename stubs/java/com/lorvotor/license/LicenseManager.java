// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): the
// licence itself. No verification key can be had, so every licence given is refused, and unloaded
// it is the free edition with no expiry.
package com.lorvotor.license;

import com.lorvotor.shareplus.api.ErrorType;

import java.io.InputStream;
import java.util.Date;

/**
 * The licence the app runs under. Until a licence loads, it is the free edition with no expiry.
 */
public class LicenseManager {

	/**
	 * No verification key ships with the app, so no licence can be verified and every licence
	 * given is refused.
	 */
	public boolean load(InputStream stream) throws LicenseException {
		throw new LicenseException(ErrorType.LICENSE_VERIFY_ERROR);
	}

	public LicenseType getEdition() {
		return LicenseType.FREE;
	}

	/**
	 * The expiration date; null means the licence never expires.
	 */
	public Date b() {
		return null;
	}
}
