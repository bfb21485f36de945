/*
 * Both flows end in dispatchAuth. authenticate reads credentials from the session directly, while
 * the WebView client delivers them through a callback. Null credentials mean cancellation. A
 * non-null desired user id re-authenticates an existing source. A null desired user id adds a new
 * source after an asynchronous fetch of the account's display name. Each outcome is reported to
 * the given AuthListener.
 */
package com.lorvotor.fileprovider.core.dropbox.ui.auth;

import android.content.Context;
import android.webkit.WebViewClient;

import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.core.AsyncFetchTask;
import com.lorvotor.fileprovider.core.dropbox.DropboxSessionApi;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceStore;
import com.lorvotor.fileprovider.core.dropbox.client.DropboxClient.Credentials;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.ResourceStrings;

import org.apache.commons.lang3.StringUtils;

/**
 * Connects the Dropbox session to the source store. The user id serves as the source's unique
 * id, and the access token is stored with it.
 */
public final class DropboxAuthPresenterImpl implements DropboxAuthPresenter {
    private DropboxSessionApi dropboxService;
    private DropboxSourceStore sourceStore;

    public DropboxAuthPresenterImpl(
        DropboxSessionApi dropboxService,
        DropboxSourceStore sourceStore) {
        this.dropboxService = dropboxService;
        this.sourceStore = sourceStore;
    }

    @Override
    public void addSource(Context appContext, String desiredUId, String[] extraUIds) {
        // Only starts the session flow; the credentials are read later, when authenticate is
        // called.
        dropboxService.startAuthentication(appContext, desiredUId, extraUIds);
    }

    @Override
    public void authenticate(String desiredUId, AuthListener authListener) {
        // Null credentials from the session are reported as onAuthCancelled by dispatchAuth.
        final Credentials credentials = dropboxService.getAuthInfo();
        dispatchAuth(desiredUId, credentials, authListener);
    }

    private void dispatchAuth(
            String desiredUId,
            Credentials credentials,
            AuthListener authListener) {
        // Example: desiredUId "u1" with credentials for "u1" goes to renameSource; credentials for
        // "u2" give an error; desiredUId null adds a new source.
        if (credentials == null) {
            authListener.onAuthCancelled();
        } else {
            if (desiredUId != null) {
                reauthenticate(desiredUId, credentials, authListener);
            } else {
                addNewSource(credentials, authListener);
            }
        }
    }

    @Override
    public String getAuthUrl() {
        return dropboxService.authUrl();
    }

    @Override
    public WebViewClient createWebViewClient(final String desiredUId, final AuthListener authListener) {
        // The callback captures desiredUId and the listener, so web results go through the same
        // dispatchAuth as authenticate.
        return dropboxService.createWebViewClient(new DropboxSessionApi.AuthCallback() {
            @Override
            public void onAuthenticated(Credentials credentials) {
                dispatchAuth(desiredUId, credentials, authListener);
            }
        });
    }

    private void reauthenticate(
            String desiredUId,
            Credentials credentials,
            AuthListener authListener) {
        // The store is changed only when the new user id equals desiredUId. Any other account is
        // refused with an authentication-needed error.
        if (desiredUId.equals(credentials.getUserId())) {
            try {
                // If the store has no source with this user id, the FPSourceNotFoundException is
                // passed to onAuthError and onAuthSucceeded is not called.
                sourceStore.renameSource(credentials.getUserId(), credentials.getAccessToken());
                authListener.onAuthSucceeded();
            } catch (FPSourceNotFoundException e) {
                authListener.onAuthError(e);
            }
        } else {
            // The message comes from the application context's resources, and the exception is
            // built with a null cause.
            final Context ctx = AppContextHolder.getInstance().getContext();
            final String msg = ctx.getString(R.string.fp_reauthentication_invalid_credentials);
            final FPAuthenticationNeededException error =
                new FPAuthenticationNeededException(msg, null);
            authListener.onAuthError(error);
        }
    }

    private void addNewSource(final Credentials credentials, final AuthListener authListener) {
        // Called before the task starts so the progress dialog covers the account fetch; the
        // reauthenticate path never calls it.
        authListener.onAuthStarted();
        new AsyncFetchTask<Void, Void, String>() {

            @Override
            protected String doRequest(Void... params) throws FPConnectivityException,
                    FPGenericException, FPPermissionsRequiredException {
                String ret = null;
                // The display name fetched with the user id and token becomes the input to
                // onResult.
                ret = dropboxService.fetchAccountInfo(
                            credentials.getUserId(),
                            credentials.getAccessToken())
                        .getName()
                        .getDisplayName();
                return ret;
            }

            @Override
            protected void onResult(String displayName) {
                String result = displayName;

                String nodeDisplayName;
                // When the name is empty, the plain Dropbox title is used; otherwise the name
                // is put into the source title format.
                if(StringUtils.isEmpty(result)) {
                    nodeDisplayName =
                        ResourceStrings.getString2(R.string.fp_dropbox);
                } else {
                    nodeDisplayName =
                        ResourceStrings.getString2(R.string.fp_dropbox_source_title, displayName);
                }

                try {
                    // The user id becomes the source id, so adding the same user id twice ends in
                    // onSourceError.
                    final String uniqueId = credentials.getUserId();
                    final String accessToken = credentials.getAccessToken();
                    sourceStore.addSource(uniqueId, nodeDisplayName, accessToken);
                    authListener.onSourceAdded();
                } catch (FPSourceAlreadyExistsException e) {
                    authListener.onSourceError(e);
                }
            }

            @Override
            protected void onError(FPException e) {
                // The listener is told after the base handling, which dismisses the progress
                // dialog and shows the error.
                super.onError(e);
                authListener.onSourceError(e);
            }
        }.execute();
    }
}
