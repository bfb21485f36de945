// Stand-in for the maker's licence library (com.lorvotor.license, not served by any registry): a
// licence that cannot be read or verified.
package com.lorvotor.license;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPExceptionBase;

/**
 * A licence that cannot be read or verified; the code is one of the LICENSE_* error types.
 */
public class LicenseException extends SPExceptionBase {
	public LicenseException(ErrorType errorCode) {
		super(errorCode);
	}
}
