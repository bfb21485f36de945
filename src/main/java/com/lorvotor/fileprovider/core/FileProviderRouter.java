/*
 * Implements Provider as a dispatcher. Each of the five methods looks up the Provider registered
 * for the source through getProviderForSource, forwards the call with the same arguments, and
 * returns that provider's result unchanged. registerProvider fills the one registry that all five
 * methods read. The router adds no caching, checks or error translation, so every exception comes
 * either from the lookup or from the chosen provider.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.Provider;

public final class FileProviderRouter implements Provider {
  private ProviderRegistry<Provider> providers = new MapProviderRegistry<Provider>();


  public void registerProvider(String prefix, Provider provider) {
    providers.register(prefix, provider);
  }


  @Override
  public FPItem getItem(String source)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPProviderNotFoundException,
      FPSourceNotFoundException {
    Provider provider = providers.getProviderForSource(source);
    return provider.getItem(source);
  }


  @Override
  public boolean isProviderInstalled(String source) throws FPProviderNotFoundException {
    // The lookup runs first, so this answer comes from a registered provider, never from the
    // router itself.
    Provider provider = providers.getProviderForSource(source);
    return provider.isProviderInstalled(source);
  }


  @Override
  public boolean isProviderEnabled(String source) throws FPProviderNotFoundException {
    // Like the installed check, this is answered per source by the provider found for it.
    Provider provider = providers.getProviderForSource(source);
    return provider.isProviderEnabled(source);
  }


  @Override
  public boolean checkAccess(String id, String source)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPProviderNotFoundException, FPSourceNotFoundException {
    // Routing uses source only; id is passed through to the chosen provider untouched.
    Provider provider = providers.getProviderForSource(source);
    return provider.checkAccess(id, source);
  }


  @Override
  public String uploadItem(String source, String filePath, String name, boolean checkOut,
      CancelableProgress progress)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException,
      FPItemUploadConflictException, FPProviderNotFoundException, FPSourceNotFoundException {
    // Routing uses the destination source. filePath, name, checkOut and progress go to the
    // provider untouched, and how cancellation through progress is honored depends on that
    // provider.
    Provider provider = providers.getProviderForSource(source);
    return provider.uploadItem(source, filePath, name, checkOut, progress);
  }
}
