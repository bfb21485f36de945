/*
 * Builds the Lists CheckOutFile call. After pageUrl it writes checkoutToLocal false and an empty
 * lastmodified element.
 */
package com.lorvotor.shareplus.svclient.request;

import java.io.IOException;
import java.io.Writer;

public class CheckOutRequest extends PageUrlRequest {

	public CheckOutRequest(String pageUrl) {
		super("CheckOutFile", "Lists", pageUrl);
	}
	
	@Override
	protected final void writeExtra(Writer body) throws IOException {
		body.append("<checkoutToLocal>").append("false").append("</checkoutToLocal>");
		body.append("<lastmodified/>");
	}
}
