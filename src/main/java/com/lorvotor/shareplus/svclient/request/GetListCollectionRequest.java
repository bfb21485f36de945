/*
 * Lists GetListCollection call. It takes no parameters, so the body writes nothing.
 */
package com.lorvotor.shareplus.svclient.request;

import java.io.Writer;

public class GetListCollectionRequest extends ServiceRequest  {

	public GetListCollectionRequest() {
		super("GetListCollection", "Lists");
	}

	@Override
	protected void writeBody(Writer body) {
		// empty
	}
}
