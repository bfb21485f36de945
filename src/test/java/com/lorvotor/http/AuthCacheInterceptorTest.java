/*
 * Checks that AuthCacheInterceptor remembers the target AuthState seen on a response and puts it
 * into the context of a later request, but only for Basic authentication. After a Digest state,
 * the next request gets no state at all.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthState;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

public class AuthCacheInterceptorTest {

	/**
	 * The context attribute name HttpClient 4 uses for the target host's AuthState.
	 */
	private static final String TARGET = "http.auth.target-scope";

	private static HttpContext contextWith(AuthState state) {
		HttpContext context = new BasicHttpContext();
		context.setAttribute(TARGET, state);
		return context;
	}

	@Test
	public void basicAuthStateIsReusedOnLaterRequests() {
		AuthCacheInterceptor interceptor = new AuthCacheInterceptor();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		BasicHttpRequest request = new BasicHttpRequest("GET", "/_vti_bin/Lists.asmx");

		AuthState digest = new AuthState();
		digest.setAuthScheme(new DigestScheme());
		interceptor.process(response, contextWith(digest));
		// The same request context is used again after the Basic response, so the state found
		// there came from that response and not from the Digest one.
		HttpContext next = new BasicHttpContext();
		interceptor.process(request, next);
		assertNull(next.getAttribute(TARGET));

		AuthState basic = new AuthState();
		basic.setAuthScheme(new BasicScheme());
		interceptor.process(response, contextWith(basic));
		interceptor.process(request, next);
		assertSame(basic, next.getAttribute(TARGET));
	}
}
