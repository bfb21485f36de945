/*
 * Contract for translating a Dropbox SDK exception into the provider's connectivity, generic or
 * permissions exceptions, with an optional DropboxSource for context.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.DbxException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;

public interface DropboxErrorHandler {
  void handle(DbxException error) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

  void handle(DbxException error, DropboxSource source)
      throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;
}
