/*
 * Sends an authentication request to the AuthenticationHandler registered under the source's
 * provider id, forwarding the activity, source, exception and callback unchanged.
 */
package com.lorvotor.fileprovider.core;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;

public final class AuthRouter {
  private ProviderRegistry<AuthenticationHandler> registry =
      new MapProviderRegistry<AuthenticationHandler>();


  public void registerAuthenticator(String prefix, AuthenticationHandler auth) {
    registry.register(prefix, auth);
  }


  public <TActivity extends Activity & ActivityResultRegistry> void authenticate(
      TActivity activity, String source, FPAuthenticationNeededException ex, CompletionCallback callback)
      throws FPProviderNotFoundException {
    // The id is the text before the first "_", so "abc_x/y" looks up "abc". getProvider matches
    // that id exactly, unlike the routers that pass the whole source to getProviderForSource.
    String providerId = PathUtils.getProviderId(source);
    AuthenticationHandler auth = registry.getProvider(providerId);
    auth.authenticate(activity, source, ex, callback);
  }
}
