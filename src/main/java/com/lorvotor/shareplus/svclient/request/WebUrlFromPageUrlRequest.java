/*
 * Builds the Webs WebUrlFromPageUrl call and always writes the pageUrl element. Unlike
 * PageUrlRequest, it does not skip an empty URL.
 */
package com.lorvotor.shareplus.svclient.request;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public final class WebUrlFromPageUrlRequest extends ServiceRequest {
	private String pageUrl;

	public WebUrlFromPageUrlRequest(String url) {
		super("WebUrlFromPageUrl", "Webs");
		pageUrl = url;
	}

	@Override
	protected void writeBody(Writer body) throws IOException {
		body.append("<pageUrl>").append(StringEscapeUtils.escapeXml10(pageUrl)).append("</pageUrl>");
	}
}
