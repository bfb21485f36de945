/*
 * Concrete viewer that uses the plain BrowserWebViewClient and the desktop user agent. Back walks
 * the WebView history before leaving, and Up is never handled, so the activity finishes. The
 * public constructor serves framework recreation, after which the settings are null and the URL
 * comes from the saved state.
 */
package com.lorvotor.shareplus.ui;

import android.annotation.SuppressLint;

import com.lorvotor.shareplus.field.SiteSettings;

public final class WebViewerFragment extends BaseWebViewerFragment {
    public static WebViewerFragment newInstance(SiteSettings document, String url) {
        return new WebViewerFragment(document, url);
    }

    public WebViewerFragment() {
        super("WebViewerFragment", "Web Viewer", true);
    }

    /**
     * The only path that supplies settings and a URL, reached through newInstance.
     */
    @SuppressLint("ValidFragment")
    private WebViewerFragment(SiteSettings document, String url) {
        super("WebViewerFragment", "Web Viewer", document, url, true);
    }

    @Override
    protected BrowserWebViewClient createWebViewClient() {
        return new BrowserWebViewClient();
    }

    @Override
    public boolean consumesBackPress() {
        return goBackIfPossible();
    }

    @Override
    public boolean isUpNavigationHandled() {
        return false;
    }
}
