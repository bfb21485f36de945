/*
 * Maps every Dropbox SDK exception to a thrown provider exception; neither method returns
 * normally.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class DropboxErrorHandlerImpl implements DropboxErrorHandler {
  @Override public void handle(DbxException error) throws FPConnectivityException, FPGenericException,
      FPPermissionsRequiredException {
    // With no source the auth branch is skipped, so token errors passed here come out as
    // FPGenericException.
    handle(error, null);
  }

  @Override public void handle(DbxException error, DropboxSource source)
      throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {

    // Network failures are checked first and win over every other type. An auth error becomes
    // FPPermissionsRequiredException only when a source is given, and that source's key fills the
    // message.
    if (error instanceof NetworkIOException) {
      throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_dropbox_offline_error,
          new Object[0]), error);
    } else if (isAuthError(error) && source != null) {
      throw new FPPermissionsRequiredException(ResourceStrings.getString2(R.string.fp_token_invalid,
          new Object[] {source.getKey()}), error);
    } else {
      throw FPGenericException.fromThrowable(error);
    }
  }

  private boolean isAuthError(DbxException error) {
    // A bad request is treated the same as an invalid token.
    return error instanceof InvalidAccessTokenException
        || error instanceof BadRequestException;
  }
}
