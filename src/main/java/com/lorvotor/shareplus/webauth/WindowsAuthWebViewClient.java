/*
 * WebViewClient wrapper that forwards each overridden callback, plus equals, hashCode and
 * toString, to a delegate client, and handles HTTP authentication challenges itself. When the
 * challenged host matches the site URI's host, with or without its port, and the account has both
 * a user name and a decoded password, it answers with those credentials. Every other challenge
 * goes to the delegate.
 */
package com.lorvotor.shareplus.webauth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;

import java.net.URI;

/**
 * Provides Windows-based authentication services to a WebView component (it supplies the stored user name and
 * password to satisfy HTTP authentication requests for the site host).
 */
public final class WindowsAuthWebViewClient extends WebViewClient {

    private ReferenceCodec encryptor;
    private SiteSettings endpoint;
    private WebViewClient delegate;

    public WindowsAuthWebViewClient(ReferenceCodec encryptor, SiteSettings endpoint, WebViewClient delegate) {
        this.encryptor = encryptor;
        this.endpoint = endpoint;
        // A null delegate is replaced by a plain WebViewClient, so forwarding never needs a null
        // check.
        this.delegate = delegate == null ? new WebViewClient() : delegate;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Each forwarding override passes its arguments through unchanged and returns the
        // delegate's result, so the caller's client keeps its behavior.
        delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        delegate.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity methods also go to the delegate, so this wrapper compares and hashes like the
        // client it wraps.
        return delegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        ItemFields cache = endpoint.getAccount();
        String userName = cache.getKind();
        // A null decoded password is logged here, and the challenge is later handed to the
        // delegate.
        String password = encryptor.decode(cache.getAuthor());
        if (password == null) {
            Log.w("WebViewWindowsAuthPrv", "Password unavailable");
        }
        // Both user name and password must be present; if either is missing, the request is passed
        // to the delegate.
        boolean success = (userName != null) && (password != null);
        URI uri = endpoint.getSiteUri();
        // For an https site URI with host srv and no port, a challenge host of srv or srv:443
        // matches. Any other host is passed on even when credentials exist.
        if (uri.getHost().equals(host) || getHostAndPort(uri).equals(host)) {
            if (success) {
                // Returning here keeps the delegate from also answering the same challenge.
                handler.proceed(userName, password);
                return;
            }
        }
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    private String getHostAndPort(URI uri) {
        String result = uri.getHost() + ":";
        // getPort returns -1 when the URI has no explicit port; then http maps to 80 and any other
        // scheme to 443.
        if (uri.getPort() != -1) {
            result += uri.getPort();
        } else {
            result += uri.getScheme().equals("http") ? "80" : "443";
        }
        // For scheme http, host srv and port 8080 the result is srv:8080; without a port it is
        // srv:80.
        return result;
    }

}
