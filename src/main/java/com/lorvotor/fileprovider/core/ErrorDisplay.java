/*
 * Shows errors to the user. There are two dialog forms for an FPException, one with a
 * caller-labelled button and one with optional retry, plus display of an error code with
 * arguments.
 */
package com.lorvotor.fileprovider.core;

import android.content.Context;
import android.content.DialogInterface;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.shareplus.api.ErrorType;

public interface ErrorDisplay {
  void showError(Context context, FPException error, int buttonTextResId, DialogInterface.OnClickListener okListener,
      boolean showCancel);

  void showError(Context context, FPException error, DialogInterface.OnClickListener retryListener);

  void showErrorCode(Context context, ErrorType alert, int errorCode, Object... args);
}
