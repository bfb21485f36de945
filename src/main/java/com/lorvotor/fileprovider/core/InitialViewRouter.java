/*
 * Sends authentication for an initial view to the InitialViewAuthHandler registered under the
 * source's provider id, forwarding the activity, view, source, exception and callback.
 */
package com.lorvotor.fileprovider.core;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.ui.FPInitialView;

public final class InitialViewRouter {
  private ProviderRegistry<InitialViewAuthHandler> handlers =
      new MapProviderRegistry<InitialViewAuthHandler>();


  public void registerHandler(String name, InitialViewAuthHandler handler) {
    handlers.register(name, handler);
  }


  public <TActivity extends Activity & ActivityResultRegistry> void showInitialView(
      TActivity activity, FPInitialView view, String source, FPAuthenticationNeededException ex, CompletionCallback callback)
      throws FPProviderNotFoundException {
    // The id is the text before the first "_" and must equal a registered name exactly.
    // getProvider is used here, not the whole-source lookup some other routers use.
    String providerId = PathUtils.getProviderId(source);
    InitialViewAuthHandler handler = handlers.getProvider(providerId);
    handler.authenticateInitialView(activity, view, source, ex, callback);
  }
}
