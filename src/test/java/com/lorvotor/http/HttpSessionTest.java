/*
 * Runs an HttpSession from HttpClientFactory against a local JDK HttpServer that answers /doc only
 * when the request carries the configured user's Basic credentials. @Before starts the server and
 * builds the session with single-user NTCredentials scoped to the server's host and port; @After
 * shuts both down. One test checks the authenticated GET. The other checks that an unresolvable
 * host comes back as an HttpRequestException with ErrorType.UNKNOWN_HOST.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.utils.AppContextHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpSessionTest {

	private HttpServer server;
	private HttpSession session;
	private String base;

	@Before
	public void start() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
		server.createContext("/doc", exchange -> {
			// Any other header, or none at all, gets a 401 with a Basic challenge, so a 200 in the
			// test shows the session sent exactly this header.
			boolean ok = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (ok ? "hello" : "denied").getBytes(StandardCharsets.UTF_8);
			if (!ok)
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sp\"");
			exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		base = "http://127.0.0.1:" + port;

		// as HttpClientCache sets up a Windows-based site
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("SINGLE_USER", true);
		settings.put("CREDENTIALS", new NTCredentials("alice", "secret", null, ""));
		// The credentials apply only to this host and port.
		settings.put("AUTH_SCOPE", new AuthScope("127.0.0.1", port));
		session = new HttpClientFactory().create(settings, RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		session.shutdown2();
		server.stop(0);
	}

	@Test
	public void getWithBasicCredentials() throws Exception {
		HttpResponse response = session.execute(new HttpGet(base + "/doc"));
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals("hello", EntityUtils.toString(response.getEntity()));
	}

	@Test
	public void unknownHostIsMapped() {
		try {
			// The .invalid top-level domain is reserved and never resolves.
			session.execute(new HttpGet("http://no-such-host.invalid/"));
			fail();
		} catch (HttpRequestException e) {
			// The failure reaches the caller as an error code rather than as a raw network
			// exception.
			assertEquals(ErrorType.UNKNOWN_HOST, e.getErrorCode());
			assertNotNull(e.getLocalizedMessage());
		}
	}
}
