// Stand-in for android.net.http.AndroidHttpClient of the Android framework (removed in API 23):
// only the two static gzip helpers that com.lorvotor.http.HttpUtils calls.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** Tells the server that a gzip-compressed body is welcome. */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's body, unzipped when its Content-Encoding names gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && encoding.getValue() != null
				&& encoding.getValue().toLowerCase(Locale.ROOT).contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
