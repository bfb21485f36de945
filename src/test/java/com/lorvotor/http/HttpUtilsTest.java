/*
 * Tests HttpUtils response handling against a local JDK HttpServer. /text returns a UTF-8 body,
 * gzipped only when the request asks for it; /big returns 5000 zero bytes, either with a
 * Content-Length or chunked. One test reads the text through ResponseBodyReader after enableGzip.
 * The other checks that downloadToFile refuses a body over its byte limit in both forms and leaves
 * no file behind, and that it writes the whole body when the limit is 0.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.lorvotor.utils.AppContextHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	private HttpServer server;
	private HttpSession session;
	private String base;

	@Before
	public void start() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			// gzip only when the client asked for it
			boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
			// Non-ASCII text, 7 bytes in UTF-8, so decoding with the wrong charset would show in
			// the comparison.
			byte[] body = "grüße".getBytes(StandardCharsets.UTF_8);
			if (gzip) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			// When the body is gzipped, the declared length is that of the compressed bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// 5000 bytes, with Content-Length, or chunked (no length) for ?chunked
		server.createContext("/big", exchange -> {
			// Any query string at all selects the chunked form.
			boolean chunked = exchange.getRequestURI().getQuery() != null;
			// For this server, a length of 0 means chunked transfer with no Content-Length.
			exchange.sendResponseHeaders(200, chunked ? 0 : 5000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[5000]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		session = new HttpClientFactory().create(new HashMap<String, Object>(), RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		session.shutdown2();
		server.stop(0);
	}

	@Test
	public void gzipBodyIsRead() throws Exception {
		HttpGet get = new HttpGet(base + "/text");
		HttpUtils.enableGzip(get);
		ResponseBodyReader reader = new ResponseBodyReader();
		HttpUtils.handleResponse(session.execute(get), reader);
		assertEquals("grüße", reader.getBody());
	}

	@Test
	public void downloadOverLimitIsRefused() throws Exception {
		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.bin");
		for (String path : new String[] { "/big", "/big?chunked" }) {
			HttpGet get = new HttpGet(base + path);
			assertThrows(DownloadSizeExceedsLimitException.class,
					() -> HttpUtils.downloadToFile(get, session.execute(get), dest, 1000, null));
			assertFalse(dest.exists());
			// Neither the target nor its ".tmp" file may remain after the refusal.
			assertFalse(new File(dest.getPath() + ".tmp").exists());
		}
		HttpGet get = new HttpGet(base + "/big");
		// A limit of 0 lets all 5000 bytes through, as the size check below shows.
		HttpUtils.downloadToFile(get, session.execute(get), dest, 0, null);
		assertEquals(5000, Files.size(dest.toPath()));
	}
}
