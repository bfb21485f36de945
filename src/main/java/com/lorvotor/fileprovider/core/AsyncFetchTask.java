/*
 * Runs a provider request on a background thread and turns its outcome into callbacks on the UI
 * thread. Subclasses implement doRequest. doInBackground catches any FPException and stores it in
 * a field instead of letting it escape. onPostExecute then calls onResult, or passes the stored
 * error to dispatchError, and calls onFinished last in every case. All four callbacks do nothing
 * unless overridden.
 */
package com.lorvotor.fileprovider.core;

import android.os.AsyncTask;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.onedrive.ADALAuthenticationCancelException;
import com.lorvotor.onedrive.ADALCapabilityNotFoundException;

public abstract class AsyncFetchTask<Params, Progress, Result>
    extends AsyncTask<Params, Progress, Result> {
  /**
   * Written in doInBackground and read in onPostExecute. AsyncTask runs these two steps in that
   * order, so the read sees the write.
   */
  private FPException error;


  protected abstract Result doRequest(Params... params)
      throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPProviderNotFoundException,
      ADALAuthenticationCancelException, ADALCapabilityNotFoundException;

  protected void onResult(Result result) {}

  protected void onError(FPException error) {}

  protected void onAuthNeeded(FPAuthenticationNeededException ex) {}

  protected void onFinished() {}


  @Override
  protected final Result doInBackground(Params... params) {
    // On failure the result stays null, and onPostExecute ignores it because error is set.
    Result result = null;

    try {
      result = doRequest(params);
    } catch (FPException e) {
      error = e;
    }

    return result;
  }


  @Override
  protected final void onPostExecute(Result result) {
    if (error != null)
      dispatchError();
    else
      onResult(result);

    // Runs after either branch, so cleanup placed here happens on success and on failure.
    onFinished();
  }



  private void dispatchError() {
    // Authentication failures go only to onAuthNeeded and never reach onError. Every other
    // FPException goes to onError.
    if (error instanceof FPAuthenticationNeededException)
      onAuthNeeded((FPAuthenticationNeededException) error);
    else
      onError(error);
  }
}
