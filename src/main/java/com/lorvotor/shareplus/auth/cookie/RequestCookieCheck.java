package com.lorvotor.shareplus.auth.cookie;

import com.lorvotor.shareplus.field.SiteSettings;

/**
 * Inspects cookies for the purpose of logging out.
 */
public interface RequestCookieCheck {

	/**
	 * Removes cookies of the site as needed for logging out.
	 * @param site the site whose cookies are handled
	 * @return true if the check applied, false if not
	 */
	boolean handleCookies(SiteSettings site);

}
