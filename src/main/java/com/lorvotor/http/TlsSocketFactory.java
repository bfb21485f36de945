/*
 * Socket factory for Apache HttpClient that creates its sockets from a given SSLContext, while the
 * hostname verifier comes from the base class. create wraps each of the constructor's four checked
 * security exceptions in a ConfigurationException with GENERIC_ERROR.
 */
package com.lorvotor.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.lorvotor.shareplus.api.ErrorType;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TlsSocketFactory
        extends SSLSocketFactory
{

    public static TlsSocketFactory create(SSLContext context) throws ConfigurationException {
        try {
            return new TlsSocketFactory(context);
        } catch (NoSuchAlgorithmException ex) {
            throw new ConfigurationException(ErrorType.GENERIC_ERROR, ex);
        } catch (KeyStoreException ex) {
            throw new ConfigurationException(ErrorType.GENERIC_ERROR, ex);
        } catch (UnrecoverableKeyException ex) {
            throw new ConfigurationException(ErrorType.GENERIC_ERROR, ex);
        } catch (KeyManagementException ex) {
            throw new ConfigurationException(ErrorType.GENERIC_ERROR, ex);
        }
    }

    private javax.net.ssl.SSLSocketFactory delegate;

    public TlsSocketFactory(SSLContext context) throws NoSuchAlgorithmException,
                                                                            KeyManagementException,
                                                                            KeyStoreException,
                                                                            UnrecoverableKeyException {
        // Only the base class's hostname verifier is used afterwards. Both createSocket overrides
        // go to the delegate.
        super((KeyStore)null);

        delegate = context.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the given context and leaves the connect to the
        // caller.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket,
                               String host,
                               int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an existing socket, then checks the host name against it. The verifier
        // throws on a mismatch, so a socket that fails the check is not returned.
        SSLSocket sslSocket = (SSLSocket)delegate.createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
