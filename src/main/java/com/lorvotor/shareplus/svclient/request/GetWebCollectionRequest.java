/*
 * Webs GetWebCollection call. It has no parameters, so writeBody appends nothing.
 */
package com.lorvotor.shareplus.svclient.request;

import java.io.Writer;

public class GetWebCollectionRequest extends ServiceRequest  {

	public GetWebCollectionRequest() {
		super("GetWebCollection", "Webs");
	}

	@Override
	protected void writeBody(Writer body) {
		// empty
	}
}
