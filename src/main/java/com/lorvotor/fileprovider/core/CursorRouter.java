/*
 * Implements CursorSource by handing each query to the CursorQuery registered for the source.
 * Providers are registered under a prefix. query resolves the source through the registry's
 * getProviderForSource and passes the same source and cancel signal on unchanged.
 */
package com.lorvotor.fileprovider.core;

import android.database.Cursor;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.CursorSource;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.CursorQuery;

public final class CursorRouter implements CursorSource {
  private ProviderRegistry<CursorQuery> providers = new MapProviderRegistry<CursorQuery>();


  public void registerProvider(String prefix, CursorQuery provider) {
    providers.register(prefix, provider);
  }


  /**
   * Declares only FPProviderNotFoundException, so no other checked error can come from the lookup.
   */
  private CursorQuery resolveProvider(String source) throws FPProviderNotFoundException {
    return providers.getProviderForSource(source);
  }


  @Override
  public Cursor query(String source, CancelSignal cancel)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPProviderNotFoundException,
      FPSourceNotFoundException {
    CursorQuery provider = resolveProvider(source);
    // The router neither reads nor closes the cursor. It returns it exactly as the provider
    // produced it.
    return provider.query(source, cancel);
  }
}
