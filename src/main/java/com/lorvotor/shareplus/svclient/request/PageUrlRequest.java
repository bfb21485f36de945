/*
 * Base for calls keyed by a page URL. writeBody writes the escaped pageUrl, then the subclass
 * elements from writeExtra.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public class PageUrlRequest extends ServiceRequest {
	private String pageUrl;
	
	protected PageUrlRequest(String method, String service, String path) {
		super(method, service);
		this.pageUrl = path;
	}
	
	protected void writeExtra(Writer body) throws IOException {
	}
	
	@Override
	protected final void writeBody(Writer body) throws IOException {
		// With a null or empty URL nothing is written at all, including the subclass extras.
		if (!TextUtils.isEmpty(pageUrl)) {
			body.append("<pageUrl>").append(StringEscapeUtils.escapeXml10(pageUrl)).append("</pageUrl>");
			writeExtra(body);
		}
	}
}
