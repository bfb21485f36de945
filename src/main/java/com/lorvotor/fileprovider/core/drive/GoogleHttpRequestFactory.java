/*
 * Builds a Google OAuth2 credential for one account with the full Drive scope. The credential
 * serves as the HTTP request initializer.
 */
package com.lorvotor.fileprovider.core.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collections;
import java.util.Set;

public final class GoogleHttpRequestFactory implements HttpRequestFactory {
    /**
     * One shared immutable set. The same scope is requested when DriveSourceConnector picks the
     * account.
     */
    private static final Set<String> driveScopes = Collections.singleton("https://www.googleapis.com/auth/drive");
    private final Context context;

    public GoogleHttpRequestFactory(Context context) {
        this.context = context;
    }

    @Override
    public HttpRequestInitializer createRequest(String accountName) {
        // Each call makes a new credential, so every account name gets its own credential.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.context, driveScopes);
        credential.setSelectedAccountName(accountName);
        return credential;
    }
}
