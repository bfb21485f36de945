/*
 * Reads a whole response body into a String, decoding with the charset from SourceCache or the
 * platform default.
 */
package com.lorvotor.http;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public class ResponseBodyReader implements ResponseHandler {

	private String body;

	@Override
	public final void onResponse(StatusLine statusLine, Header[] headers,
								 InputStream stream, SourceCache cache,
								 long length) {
		Charset charset = cache.getCharset();
		if (charset == null)
			charset = Charset.defaultCharset();

		// The length argument is not used; reading runs until the stream reports end, and the
		// stream is not closed here.
		Reader reader = new InputStreamReader(stream, charset);

		StringWriter writer = new StringWriter();

		char[] buffer = new char[4096];

		try {
			int read;
			while ((read = reader.read(buffer)) != -1)
				writer.write(buffer, 0, read);

			this.body = writer.toString();
		} catch (Throwable t) {
			// Decoding and I/O failures are thrown unchanged without being declared.
			throw rethrow(t);
		}
	}

	/**
	 * Null until onResponse has finished.
	 */
	public final String getBody() {
		return this.body ;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
