/*
 * Builds the Lists GetListContentType call from a list name and a content type id.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public class GetListContentTypeRequest extends ServiceRequest {
	private String listName, contentTypeId;

	public GetListContentTypeRequest(String name, String id){
		super("GetListContentType", "Lists");
		listName = name;
		contentTypeId = id;
	}

	@Override
	protected final void writeBody(Writer body) throws IOException {
		// If either value is empty, both elements are written empty, so a name without an id sends
		// neither. Otherwise both values are XML-escaped.
		if (TextUtils.isEmpty(listName) || TextUtils.isEmpty(contentTypeId))
			body.append("<listName/><contentTypeId/>");
		else {
			body
				.append("<listName>").append(StringEscapeUtils.escapeXml10(listName)).append("</listName>")
				.append("<contentTypeId>").append(StringEscapeUtils.escapeXml10(contentTypeId)).append("</contentTypeId>");
		}
	}
}
