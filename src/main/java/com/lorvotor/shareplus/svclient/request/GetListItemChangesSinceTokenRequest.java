/*
 * Lists GetListItemChangesSinceToken call: the shared list query body plus an optional change
 * token.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public class GetListItemChangesSinceTokenRequest extends ListQueryRequest {
	private String changeToken;
	
	public GetListItemChangesSinceTokenRequest(String list, String view, Integer limit) {
		super("GetListItemChangesSinceToken", list, view, limit);
	}
	
	/**
	 * Must be set before the body is written to take effect.
	 */
	public final void setChangeToken(String value) {
		changeToken = value;
	}

	@Override
	protected final void writeExtra(Writer body) throws IOException {
		// A null or empty token leaves the changeToken element out entirely.
		if (!TextUtils.isEmpty(changeToken))
			body.append("<changeToken>").append(StringEscapeUtils.escapeXml10(changeToken)).append("</changeToken>");
	}
}
