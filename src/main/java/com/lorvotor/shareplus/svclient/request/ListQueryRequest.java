/*
 * Common body for Lists queries. It writes listName, viewName, the optional query, an empty
 * viewFields, and the optional rowLimit and queryOptions, in that fixed order. It then writes the
 * subclass elements through writeExtra.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

public abstract class ListQueryRequest extends ServiceRequest {
	private Integer rowLimit;
	private String listName, viewName, query, queryOptions;

	protected ListQueryRequest(String method, String id, String view, Integer limit) {
		super(method, "Lists");
		listName = id;
		viewName = view;
		rowLimit = limit;
	}
	
	@Override
	protected final void writeBody(Writer body) throws IOException {
		// An empty list name omits listName entirely, while an empty view still writes an empty
		// viewName element.
		if (!TextUtils.isEmpty(listName)) 
			body.append("<listName>").append(StringEscapeUtils.escapeXml10(listName)).append("</listName>");
		if (!TextUtils.isEmpty(viewName))
			body.append("<viewName>").append(StringEscapeUtils.escapeXml10(viewName)).append("</viewName>");
		else
			body.append("<viewName/>");
		// query and queryOptions are appended as raw markup inside Query and QueryOptions without
		// escaping, so they must be well-formed XML fragments.
		if (!TextUtils.isEmpty(query))
			body.append("<query><Query>").append(query).append("</Query></query>");
		body.append("<viewFields><ViewFields/></viewFields>");
		// A null, zero or negative limit omits rowLimit. A limit of 100 writes rowLimit with 100.
		if (rowLimit != null && 0 < rowLimit)
			body.append("<rowLimit>").append(StringEscapeUtils.escapeXml10(rowLimit.toString())).append("</rowLimit>");
		if (!TextUtils.isEmpty(queryOptions))
			body.append("<queryOptions><QueryOptions>").append(queryOptions).append("</QueryOptions></queryOptions>");
		writeExtra(body);
	}
	
	protected void writeExtra(Writer body) throws IOException {
	}

	/**
	 * Both setters must be called before the body is written to take effect.
	 */
	public final void setQueryOptions(String value) {
		queryOptions = value;
	}
	
	public final void setQuery(String value) {
		query = value;
	}
}
