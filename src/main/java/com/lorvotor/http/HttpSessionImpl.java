/*
 * Wraps a configured DefaultHttpClient as an HttpSession. The constructor starts an
 * IdleConnectionMonitor on the client's connection manager, and shutdown2 stops it before shutting
 * the manager down. execute turns network failures into HttpRequestException with an ErrorType
 * and, for known cases, a localized message. Cookie calls go to the client's cookie store, and
 * header values live in a map of their own.
 */
package com.lorvotor.http;

import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.utils.ResourceStrings;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpSessionImpl implements HttpSession {

	private DefaultHttpClient client;
	private IdleConnectionMonitor monitor;

    /**
     * Filled by setHeader and read by getHeader; execute does not read this map.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();

    public HttpSessionImpl(DefaultHttpClient client) {
		this.client = client;
		monitor = new IdleConnectionMonitor(client.getConnectionManager());
		monitor.start();
	}

	@Override
	public final HttpResponse execute(HttpUriRequest request) {
		try {
			try {
				return client.execute(request);
			} catch (AssertionError e) {
				if (request.isAborted()) {
					// An aborted request may fail with an AssertionError; report it as a request failure
	                Log.e("igHttpClient", "AssertionError captured and converted to IOE", e);
					throw new HttpRequestException(ErrorType.GENERIC_ERROR, e);
				}
				throw e;
			} catch (UnknownHostException e) {
				throw new HttpRequestException(ErrorType.UNKNOWN_HOST, ResourceStrings.getString2(R.string.unknown_host), e);
			} catch (NoRouteToHostException e) {
				throw new HttpRequestException(ErrorType.NO_ROUTE_TO_HOST, ResourceStrings.getString2(R.string.no_route_to_host), e);
			} catch (ConnectionPoolTimeoutException e) {
				throw new HttpRequestException(ErrorType.GENERIC_ERROR, e);
			} catch (ConnectTimeoutException e) {
				throw new HttpRequestException(ErrorType.SERVER_CONNECT_TIMEOUT,
						ResourceStrings.getString2(R.string.server_connect_timeout), e);
			} catch (SocketException e) {
				throw new HttpRequestException(ErrorType.SERVER_CONNECT_ERROR,
						ResourceStrings.getString2(R.string.server_connect_error), e);
			} catch (SSLHandshakeException e) {
				throw new HttpRequestException(ErrorType.SSL_HANDSHAKE_ERROR, 
						ResourceStrings.getString2(R.string.ssl_handshake_error), e);
			} catch (IOException e) {
				throw new HttpRequestException(ErrorType.GENERIC_ERROR,  e);
			} catch (IllegalStateException e) {
				throw new HttpRequestException(ErrorType.GENERIC_ERROR,  e);
			}
		} catch (Throwable t) {
			// Lets the HttpRequestException or the rethrown error leave without being declared.
			throw rethrow(t);
		}
	}

    @Override
    public final boolean hasCookie(String cookieName) {
        // The cast works only because the client comes from ConfiguredHttpClient; a plain
        // DefaultHttpClient store would throw ClassCastException.
        SyncCookieStore cookies = (SyncCookieStore) this.client.getCookieStore();
        return cookies.hasCookie(cookieName);
    }

    @Override
    public final Cookie getCookie(String cookieName) {
        SyncCookieStore cookies = (SyncCookieStore) this.client.getCookieStore();
        return cookies.getCookie(cookieName);
    }
    
    @Override
    public final void addCookie2(Cookie cookie) {
        this.client.getCookieStore().addCookie(cookie);
    }	

	@Override
	public final void clearCookies() {
		client.getCookieStore().clear();
	}
	

	@Override
	public final void shutdown2()	{
		// The monitor is stopped first so it does not try to close connections on a manager that
		// is already shut down.
		this.monitor.shutdown();
		this.client.getConnectionManager().shutdown();
	}

    @Override
    public final void setHeader(String headerKey, String headerValue) {
        headers.put(headerKey, headerValue);
    }

    @Override
    public final String getHeader(String headerKey) {
        return headers.get(headerKey);
    }

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
