/*
 * Callback used by HttpUtils.handleResponse, which closes the stream once onResponse returns.
 */
package com.lorvotor.http;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public interface ResponseHandler {

	void onResponse(StatusLine statusLine, Header[] allHeaders, InputStream stream, SourceCache cache, long contentLength);

}
