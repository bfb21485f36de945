/*
 * Runs an interactive ADAL sign-in for an Activity and reports the outcome to an
 * AuthenticationListener. authenticate stores the listener, builds one AuthenticationContext on
 * first use, and starts token acquisition with this object as the callback. The Activity must
 * forward its results through handleActivityResult so the context can finish. onSuccess hands a
 * succeeded result on as an ADALDependencyResolver. onError routes the failure through
 * ADALErrorHandler and maps the thrown exception to onCancelled or onFailure. The listener and the
 * context are per-instance state, so a second authenticate call replaces the listener that pending
 * callbacks will reach.
 */
package com.lorvotor.onedrive;

import android.app.Activity;
import android.content.Intent;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.security.GeneralSecurityException;

public final class ADALAuthenticator implements OneDriveAuthenticator, AuthenticationCallback<AuthenticationResult>
{
  private final Activity activity;

  private final String clientId;
  private final String redirectUri;

  private final ADALErrorHandler errorHandler;

  /**
   * Created on first use and reused afterwards; it stays null until authenticate has run, and
   * handleActivityResult checks for that.
   */
  private AuthenticationContext authContext;

  private AuthenticationListener listener;

  public ADALAuthenticator(Activity activity, String clientId, String redirectUri, ADALErrorHandler errorHandler)
  {
    this.activity = activity;

    this.clientId = clientId;
    this.redirectUri = redirectUri;

    this.errorHandler = errorHandler;
  }

  @Override
  public void authenticate(AuthenticationListener listener) throws FPConnectivityException, FPGenericException, ADALAuthenticationCancelException
  {
    this.listener = listener;

    AuthenticationContext authContext = this.getAuthenticationContext();
    // PromptBehavior.Always makes ADAL show the sign-in prompt on every call, even when it holds a
    // cached token.
    authContext.acquireToken(this.activity, "https://api.office.com/discovery/", this.clientId, this.redirectUri, PromptBehavior.Always, this);
  }

  @Override
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (this.authContext != null)
    {
      this.authContext.onActivityResult(requestCode, resultCode, data);
    }
  }

  private AuthenticationContext getAuthenticationContext() throws FPConnectivityException, FPGenericException, ADALAuthenticationCancelException
  {
    // handleError throws on every path, so a security failure while building the context leaves
    // this method through one of the declared exceptions rather than falling through to the
    // return.
    if (this.authContext == null)
    {
      try
      {
        this.authContext = new AuthenticationContext(activity, "https://login.microsoftonline.com/common", true);
      }
      catch (GeneralSecurityException e)
      {
        this.errorHandler.handleError(e);
      }
    }
    return this.authContext;
  }

  @Override
  public void onSuccess(AuthenticationResult result)
  {
    this.handleResult(result);
  }

  @Override
  public void onError(Exception e)
  {
    try
    {
      // Because the handler checks connectivity first, a user who cancels while offline reaches
      // onFailure with a connectivity error, not onCancelled.
      this.errorHandler.handleError(e);
    }
    catch (ADALAuthenticationCancelException ce)
    {
      this.listener.onCancelled();
    }
    catch (FPException fe)
    {
      this.listener.onFailure(fe);
    }
  }

  public void handleResult(AuthenticationResult result)
  {
    // A null result or any other status produces no listener callback at all.
    if (result != null && result.getStatus() == AuthenticationResult.AuthenticationStatus.Succeeded)
    {
      ADALDependencyResolver dependencyResolver = new ADALDependencyResolver(result);
      this.listener.onSuccess(dependencyResolver);
    }
  }
}
