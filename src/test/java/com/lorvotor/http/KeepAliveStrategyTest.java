/*
 * Checks how KeepAliveStrategy turns a response's Keep-Alive header into a duration in
 * milliseconds.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertEquals;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveStrategyTest {

	private static long keepAlive(String header) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		if (header != null) {
			response.addHeader("Keep-Alive", header);
		}
		return new KeepAliveStrategy().getKeepAliveDuration(response, new BasicHttpContext());
	}

	@Test
	public void serverTimeoutWinsElseNinetySeconds() {
		// timeout=5 seconds gives 5000 ms, and max plays no part.
		assertEquals(5000, keepAlive("max=100, timeout=5"));
		// Without the header the default is 90 seconds, which is 90000 ms.
		assertEquals(90000, keepAlive(null));
		// The non-numeric "soon" is skipped and "Timeout" matches regardless of case, giving 7000
		// ms.
		assertEquals(7000, keepAlive("timeout=soon, Timeout=7"));
	}
}
