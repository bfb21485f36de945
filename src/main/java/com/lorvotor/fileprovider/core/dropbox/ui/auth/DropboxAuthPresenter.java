/*
 * Contract between the Dropbox auth screens and their presenter. addSource starts the app-based
 * flow and authenticate completes it. getAuthUrl and createWebViewClient serve the embedded web
 * flow. Outcomes come back through AuthListener.
 */
package com.lorvotor.fileprovider.core.dropbox.ui.auth;

import android.content.Context;
import android.webkit.WebViewClient;

import com.lorvotor.fileprovider.api.FPException;

public interface DropboxAuthPresenter {
    void addSource(Context appContext, String desiredUId, String[] extraUIds);

    void authenticate(String desiredUId, AuthListener authListener);

    String getAuthUrl();

    WebViewClient createWebViewClient(String desiredUId, AuthListener authListener);

    interface AuthListener {
        void onAuthCancelled();

        void onAuthError(FPException cause);

        void onAuthStarted();

        void onAuthSucceeded();

        void onSourceAdded();

        void onSourceError(FPException cause);
    }
}
