/*
 * Builds the Lists CheckInFile call. After the pageUrl written by PageUrlRequest, it adds an
 * XML-escaped comment element only when the comment is non-empty, then always a CheckinType of 1.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public class CheckInRequest extends PageUrlRequest {

	private String comment;

	public CheckInRequest(String pageUrl, String comment) {
		super("CheckInFile", "Lists", pageUrl);
		this.comment = comment;
	}
	
	@Override
	protected final void writeExtra(Writer body) throws IOException {
		if (!TextUtils.isEmpty(comment)) {
			body.append("<comment>").append(StringEscapeUtils.escapeXml10(comment)).append("</comment>");
		}
		body.append("<CheckinType>").append("1").append("</CheckinType>");
	}
}
