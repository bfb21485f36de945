/*
 * Adapts a SoapResponseReader to the service response flow. onResponse reads a 200 body through
 * the wrapped reader and records its result, or records the ServiceException the reader throws;
 * any other status goes, with its headers turned into a map, to handleStatus. parse only delegates
 * to the wrapped reader.
 */
package com.lorvotor.http.soap;

import com.lorvotor.http.AbstractServiceResponse;
import com.lorvotor.http.HttpUtils;
import com.lorvotor.http.SourceCache;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * A 200 body is read by the reader; any other status becomes the error handleStatus maps it to.
 */
public final class SoapResponseHandler<T> extends AbstractServiceResponse<T> implements SoapResponseReader<T> {

	private final SoapResponseReader<T> reader;

	public SoapResponseHandler(SoapResponseReader<T> reader, SiteSettings settings, ServiceCallContext context) {
		super(settings, context);
		this.reader = reader;
	}

	@Override
	public T parse(InputStream stream) throws ServiceException {
		return reader.parse(stream);
	}

	@Override
	public void onResponse(StatusLine statusLine, Header[] allHeaders, InputStream stream, SourceCache cache, long contentLength) {
		// Runs before anything is recorded for this response, so one handler instance can serve
		// several responses.
		reset();
		// Only exactly 200 is parsed; any other status, including another 2xx such as 204, goes to
		// handleStatus.
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			try {
				setResult(parse(stream));
			} catch (ServiceException e) {
				setError(e);
			}
		} else {
			handleStatus(statusLine, HttpUtils.headersToMap(allHeaders));
		}
	}
}
