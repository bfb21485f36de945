/*
 * Builds an HttpSession from a settings map and an Android Context. create sets timeouts, buffer
 * size, user agent, proxy and redirect handling on one parameter set, builds the scheme registry,
 * then wraps a pooling connection manager in a client. It adds credentials, NTLM support, the
 * auth-caching interceptor and the keep-alive strategy before handing the client to
 * HttpSessionImpl. For HTTPS, a custom TLS factory is used when the server is to be trusted or a
 * client certificate is given; otherwise the platform factory is used, wrapped for SNI fallback
 * below API 23.
 */
package com.lorvotor.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.NullUserTokenHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpClientFactory implements HttpSessionFactory {

	@Override
	public HttpSession create(Map<String, Object> clientSettings, Context context) {
		enableHttpLogging(context);

		HttpParams params = new BasicHttpParams();

		// The cast throws ClassCastException if the map holds a non-Integer under this key; when
		// the key is absent the default below applies.
		Integer connTimeout = (Integer) clientSettings.get("CONNECTION_TIMEOUT");

		if (connTimeout == null) {
			// 60 seconds
			connTimeout = 60 * 1000;

		}

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, connTimeout);

		// Socket buffer size in bytes.
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		//
		// Set the timeout in milliseconds used when retrieving a
		// connection from the ClientConnectionManager
		//
		params.setLongParameter(ConnManagerPNames.TIMEOUT, connTimeout);

		// Redirects are not followed, so 301 and 302 responses reach callers such as
		// AbstractServiceResponse.handleStatus with their Location header.
		HttpClientParams.setRedirecting(params, false);

		//
		// Defaults
		//
		params.setParameter(CoreProtocolPNames.USER_AGENT, "SharePlus2.x Droid");

		SchemeRegistry schemeRegistry = createSchemeRegistry(clientSettings, context);

		ReusableConnectionManager connManager = new ReusableConnectionManager(params, schemeRegistry);

		String proxyHost = (String) clientSettings.get("PROXY_HOST");
		Integer proxyPort = (Integer) clientSettings.get("PROXY_PORT");

		if (proxyHost != null) {
			// A port of -1 tells HttpHost to use the default port of the scheme.
			HttpHost proxy = new HttpHost(proxyHost, proxyPort != null ? proxyPort : -1);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		DefaultHttpClient client = new ConfiguredHttpClient(connManager, params);

		// Absent key means false.
		if (getBooleanOption(clientSettings, "SINGLE_USER", false))
			client.setUserTokenHandler(new NullUserTokenHandler());

		Credentials httpAuth = (Credentials) clientSettings.get("CREDENTIALS");
		if (httpAuth != null) {
			AuthScope authScope = (AuthScope) clientSettings.get("AUTH_SCOPE");
			client.getCredentialsProvider().setCredentials(authScope, httpAuth);
		}

		// Adds NTLM under the name ntlm, with the jcifs-backed engine from NtlmEngineImpl.
		client.getAuthSchemes().register("ntlm", new NtlmAuthSchemeFactory());

		AuthCacheInterceptor interceptor = new AuthCacheInterceptor();
		// Index 0 puts the cached auth state into the context before the client's built-in request
		// interceptors run, so they can use it; the same instance also captures state on
		// responses.
		client.addRequestInterceptor(interceptor, 0);
		client.addResponseInterceptor(interceptor);
		client.setKeepAliveStrategy(new KeepAliveStrategy());

		return new HttpSessionImpl(client);
	}

	private void enableHttpLogging(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean logHttp = preferences.getBoolean("logHttp", false);
		if (logHttp)
			Logger.getLogger("org.apache.http").setLevel(Level.FINEST);
	}

	/**
	 * Throws ClassCastException if the stored value is not a Boolean.
	 */
	private static boolean getBooleanOption(Map<String, Object> options, String key, boolean defaultValue) {
		Boolean value = (Boolean) options.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Registers plain sockets for http on port 80 and a TLS factory for https on port 443.
	 */
	private static SchemeRegistry createSchemeRegistry(Map<String, Object> clientSettings, Context context) {

		Boolean trustServer = (Boolean) clientSettings.get("TRUST_SERVER");
		String certPath = (String) clientSettings.get("CERTIFICATE_PATH");
        String certPass = (String) clientSettings.get("CERTIFICATE_PASSWORD");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		LayeredSocketFactory sslSocketFactory;

		// Parsed as (trustServer is TRUE) or (certPath set). For example, with no trust flag but a
		// certificate path, a custom context is built with the client key and the default trust
		// managers.
		if (trustServer != null && trustServer || certPath != null) {
			sslSocketFactory = createSslSocketFactory(trustServer, certPath, certPass);
		} else {
			// Platform factory with a 60 s handshake timeout; the session cache is skipped when no
			// Context is given.
			SSLSocketFactory base = SSLCertificateSocketFactory
					.getHttpSocketFactory(60 * 1000, context == null ? null : new SSLSessionCache(context));

			LayeredSocketFactory factory = base;

			if (isLegacyAndroid()) {
				factory = wrapSocketFactory(context, base);
			}

			sslSocketFactory = factory;
		}

		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		return schemeRegistry;
	}

	private static boolean isLegacyAndroid() {
		return Build.VERSION.SDK_INT < 23;
	}

	/**
	 * Pairs the base factory with a second platform factory whose session cache lives in the app's
	 * private sslcache_2 directory; SniSocketFactory uses that second factory only when the base
	 * one fails.
	 */
	private static LayeredSocketFactory wrapSocketFactory(Context context, SSLSocketFactory base) {
		try {
			SSLSessionCache sslSessionCache;
			try {
				sslSessionCache = context == null ? null
						: new SSLSessionCache(context.getDir("sslcache_2", Context.MODE_PRIVATE));
			} catch (IOException e) {
				throw new ConfigurationException(ErrorType.GENERIC_ERROR, e);
			}

			SSLCertificateSocketFactory defaultFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
					.getDefault(60 * 1000, sslSessionCache);

			return new SniSocketFactory(base, defaultFactory);
		} catch (Throwable t) {
			// Sends any failure, including the ConfigurationException above, on unchanged as an
			// unchecked throw.
			throw rethrow(t);
		}
	}

	/**
	 * Passing null key or trust managers to SSLContext.init makes it use the JSSE defaults, so
	 * only the settings that are given replace the defaults.
	 */
	private static SSLSocketFactory createSslSocketFactory(Boolean trustServer, String certPath, String certPass) {
		try {
			SSLContext sslContext = null;

			try {
				sslContext = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e) {
				throw new ConfigurationException(ErrorType.GENERIC_ERROR, e);
			}

			KeyManager[] keyManagers = null;

			if (certPath != null)
				keyManagers = loadKeyManagers(certPath, certPass);

			X509TrustManager[] trustManagers = null;

			if (trustServer != null && trustServer) {
				trustManagers = new X509TrustManager[] { new TrustAllManager() };
			}

			try {
				sslContext.init(keyManagers, trustManagers, new SecureRandom());
			} catch (KeyManagementException e) {
				throw new ConfigurationException(ErrorType.GENERIC_ERROR, e);
			}

			return TlsSocketFactory.create(sslContext);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Loads a PKCS12 file, using the same password for the store and its keys; a null password is
	 * passed through as null. The stream is closed even when loading fails, and every security or
	 * I/O failure becomes a GENERIC_ERROR ConfigurationException.
	 */
	private static KeyManager[] loadKeyManagers(String certPath, String certPass) throws ConfigurationException {
		try {

			char[] password = null;

			if (certPass != null)
				password = certPass.toCharArray();

			KeyStore store = KeyStore.getInstance("PKCS12");

			FileInputStream stream = new FileInputStream(certPath);
			try {
				store.load(stream, password);
			} finally {
				stream.close();
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(store, password);

			return kmf.getKeyManagers();

		} catch (GeneralSecurityException e) {
			throw new ConfigurationException(ErrorType.GENERIC_ERROR, e);
		} catch (IOException e) {
			throw new ConfigurationException(ErrorType.GENERIC_ERROR, e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original exception is thrown as-is
		// without being declared.
		throw (T) thrown;
	}

	/**
	 * DefaultHttpClient whose cookie store is a SyncCookieStore, which HttpSessionImpl relies on
	 * when it casts the store.
	 */
	public static final class ConfiguredHttpClient extends DefaultHttpClient {
		public ConfiguredHttpClient(ReusableConnectionManager connectionManager, HttpParams params) {
			super(connectionManager, params);

		}

		@Override
		protected CookieStore createCookieStore() {
			return new SyncCookieStore();
		}
	}

}
