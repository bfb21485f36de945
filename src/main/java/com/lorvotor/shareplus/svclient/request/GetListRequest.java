/*
 * Builds the Lists GetList call with one XML-escaped list name, or with an empty listName element
 * when the name is null or empty.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public final class GetListRequest extends ServiceRequest {
	private String listName;

	public GetListRequest(String name){
		super("GetList", "Lists");
		listName = name;
	}
	
	@Override
	protected void writeBody(Writer body) throws IOException {
		if (TextUtils.isEmpty(listName))
			body.append("<listName/>");
		else
			body.append("<listName>").append(StringEscapeUtils.escapeXml10(listName)).append("</listName>");
	}
}
