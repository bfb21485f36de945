/*
 * Builds the Webs GetWeb call. A non-empty webUrl is XML-escaped into its element, and a null or
 * empty one becomes an empty webUrl element.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public final class GetWebRequest extends ServiceRequest {
	private String webUrl;

	public GetWebRequest(String webUrl) {
		super("GetWeb", "Webs");
		this.webUrl = webUrl;
	}

	@Override
	public void writeBody(Writer body) throws IOException {
		if (!TextUtils.isEmpty(webUrl))
			body.append("<webUrl>").append(StringEscapeUtils.escapeXml10(webUrl)).append("</webUrl>");
		else
			body.append("<webUrl/>");
	}
}
