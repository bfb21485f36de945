/*
 * Shows a progress bar while a WebView page loads, and sends every link the page navigates to out
 * to another app instead of loading it in place. The progress bar and context passed to the
 * constructor are used in each callback.
 */
package com.lorvotor.shareplus.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public final class ExternalLinkWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private Context context;

    public ExternalLinkWebViewClient(ProgressBar progressBar, Context context) {
        this.progressBar = progressBar;
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // ACTION_VIEW with the parsed URL lets the system pick an app to open it.
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle this link.
        }
        // Returning true stops the WebView from loading the link itself, even when no app could
        // open it.
        return true;
    }
}
