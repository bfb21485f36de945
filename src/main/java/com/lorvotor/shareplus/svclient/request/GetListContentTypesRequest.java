/*
 * Builds the Lists GetListContentTypes call for one list name.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public final class GetListContentTypesRequest extends ServiceRequest {
	private String listName;

	public GetListContentTypesRequest(String name){
		super("GetListContentTypes", "Lists");
		listName = name;
	}

	@Override
	protected void writeBody(Writer body) throws IOException {
		// An empty name yields only an empty listName element. A named list also gets an empty
		// contentTypeId element after it.
		if (TextUtils.isEmpty(listName))
			body.append("<listName/>");
		else
			body.append("<listName>").append(StringEscapeUtils.escapeXml10(listName))
			.append("</listName><contentTypeId/>");
	}
}
