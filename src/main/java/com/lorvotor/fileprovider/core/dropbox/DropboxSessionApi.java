/*
 * Sign-in side of the Dropbox provider: starting authentication, building the authorization URL,
 * reading stored credentials, catching the browser redirect in a WebView and fetching account
 * details for a token.
 */
package com.lorvotor.fileprovider.core.dropbox;

import android.content.Context;
import android.webkit.WebViewClient;

import com.dropbox.core.v2.users.FullAccount;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.core.dropbox.client.DropboxClient;

public interface DropboxSessionApi {
  void startAuthentication(Context context, String clientAuthId, String[] extraParams);

  String authUrl();

  DropboxClient.Credentials getAuthInfo();

  WebViewClient createWebViewClient(DropboxSessionApi.AuthCallback cb);

  FullAccount fetchAccountInfo(String userId, String oauth2Token)
      throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

  public interface AuthCallback {
    /**
     * DropboxClientImpl may pass null here when the redirect reports an error.
     */
    void onAuthenticated(DropboxClient.Credentials credentials);
  }
}
