// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): the
// editions a licence grants.
package com.lorvotor.license;

/**
 * Edition a licence grants. FREE is what the app runs as without a loaded licence.
 */
public enum LicenseType {
	FREE("Free"),
	ENTERPRISE("Enterprise");

	private final String name;

	LicenseType(String name) {
		this.name = name;
	}

	/**
	 * Edition text shown in the analytics app name and the product signature.
	 */
	public String getName() {
		return name;
	}
}
