/*
 * Layered TLS socket factory that first tries a delegate and, when its handshake fails with an
 * SSLException, opens a new socket itself with the SNI hostname set. The fallback socket is then
 * checked with the delegate's hostname verifier. Every other call goes straight to the delegate.
 */
package com.lorvotor.http;

import android.annotation.SuppressLint;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public final class SniSocketFactory implements LayeredSocketFactory {
	private final SSLSocketFactory delegate;
	private final SSLCertificateSocketFactory sslCertificateFactory;

	public SniSocketFactory(SSLSocketFactory delegate, SSLCertificateSocketFactory sslCertificateFactory) {
		this.delegate = delegate;
		this.sslCertificateFactory = sslCertificateFactory;
	}	

	@Override
	public Socket createSocket(Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
		Socket result;
		try {
			result = delegate.createSocket(socket, host, port, autoClose);
		} catch (SSLException e) {
			// The fallback opens its own connection to host and port instead of layering over the
			// given socket; if it cannot be created, the original SSLException is thrown.
			SSLSocket sniSocket = (SSLSocket)createSniSocket(host, port);
			result = sniSocket;
			if (sniSocket == null)
				throw e;
			
            // The original socket is closed only when the caller handed over ownership through
            // autoClose.
            if (autoClose) {
                socket.close();
            }
			
			try {
				// Needed because the fallback socket is made from an address, which skips host
				// name checks; a failed check closes the socket before the error is passed on.
				delegate.getHostnameVerifier().verify(host, sniSocket);
			} catch (IOException ex) {
				sniSocket.close();
				throw ex;
			}
		}
		return result;
	}	
	
	@SuppressLint("SSLCertificateSocketFactoryCreateSocket")
	private Socket createSniSocket(final String host, final int port) {
		SSLSocket result;
		
		try {
			result = (SSLSocket)sslCertificateFactory.createSocket(InetAddress.getByName(host), port);
		} catch (IOException e) {
			Log.w(getClass().getSimpleName(), "Unable to create SNI socket", e);
			return null;
		}
		
		if (Build.VERSION.SDK_INT >= 17) {
			Log.i(getClass().getSimpleName(), "Setting SNI hostname");
			sslCertificateFactory.setHostname(result, host);
		} else {
			Log.d(getClass().getSimpleName(), "No documented SNI support on Android <4.2, trying with reflection");
			try {
				java.lang.reflect.Method setHostnameMethod = result.getClass().getMethod("setHostname", String.class);
				setHostnameMethod.invoke(result, host);
			} catch (Exception e) {
				Log.w(getClass().getSimpleName(), "SNI not usable", e);
			}
		}

		return result;
	}	

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}


	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return delegate.isSecure(sock);
	}
}
