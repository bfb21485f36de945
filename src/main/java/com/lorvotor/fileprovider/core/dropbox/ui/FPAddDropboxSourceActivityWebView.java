/*
 * Runs the authentication page inside a WebView. initialize loads the layout and configures the
 * view, then loads the presenter's auth URL. The presenter's WebViewClient reports results back to
 * this activity as AuthListener. A chrome client drives the progress bar.
 */
package com.lorvotor.fileprovider.core.dropbox.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lorvotor.shareplus.R;

public final class FPAddDropboxSourceActivityWebView extends DropboxAuthBaseActivity {
    private ProgressBar progressBar;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.fp_dropbox_auth);

        progressBar = (ProgressBar) findViewById(R.id.refresh_progress);

        WebView webView = (WebView) findViewById(R.id.webView);
        configureWebView(webView);
        // Loaded after configureWebView so that both clients are in place before the first page
        // starts.
        webView.loadUrl(authPresenter.getAuthUrl());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Once hidden at 100 the bar stays hidden; nothing here shows it again for later
                // pages.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(authPresenter.createWebViewClient(getDesiredUId(), this));
    }
}
