package com.lorvotor.onedrive;

import android.content.Intent;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;

/**
 * Authenticates OneDrive for Business users.
 */
public interface OneDriveAuthenticator
{
  /**
   * Authenticates the user.
   *
   * @throws ADALAuthenticationCancelException if the authentication was cancelled.
   * @throws FPConnectivityException           if there is no connectivity.
   * @throws FPGenericException                on any other error.
   * @see #handleActivityResult(int, int, Intent)
   */
  void authenticate(AuthenticationListener listener) throws FPConnectivityException, FPGenericException, ADALAuthenticationCancelException;

  /**
   * Passes an activity result on to the authentication context, if one was created.
   *
   * @see #authenticate(AuthenticationListener)
   */
  void handleActivityResult(int requestCode, int resultCode, Intent data);
}
