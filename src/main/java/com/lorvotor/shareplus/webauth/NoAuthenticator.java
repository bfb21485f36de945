/*
 * Authenticator with no session login. Every session counts as authorized, every response is
 * accepted, and failure and completion handling do nothing. Attaching a WebView wraps the caller's
 * client in WindowsAuthWebViewClient, which answers HTTP authentication challenges for the site
 * host with the stored account credentials.
 */
package com.lorvotor.shareplus.webauth;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.auth2.WebAuthListener;

import org.apache.http.HttpResponse;

/**
 * Authentication provider without a session login; it only answers HTTP authentication requests in WebViews.
 */
public final class NoAuthenticator implements WebAuthListener {

    private ReferenceCodec encryptor;

    public NoAuthenticator(ReferenceCodec encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public boolean isAuthorized(SiteSettings endpoint, HttpSession session) {
        return true;
    }

    @Override
    public void handleAuthFailure(SiteSettings endpoint, HttpSession session) {
    }

    @Override
    public boolean isAcceptedResponse(HttpResponse response) {
        return true;
    }

    @Override
    public void onAuthDone() {
    }

    @Override
    public void attachWebView(SiteSettings endpoint, WebView webView, WebViewClient webViewClient) {
        // The caller's client stays the delegate, so its other callbacks still fire.
        webView.setWebViewClient(new WindowsAuthWebViewClient(encryptor, endpoint, webViewClient));
    }
}
