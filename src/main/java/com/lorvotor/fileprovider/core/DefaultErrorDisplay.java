/*
 * Shows file provider errors as custom alert dialogs, and shows error codes through Dialogs. Both
 * showError overloads build their dialog in createBuilder. createBuilder takes the icon and title
 * from the handler that ErrorHandlerRegistry finds for the exception's class, and the text from
 * the exception's localized message. The retry form adds retry and support buttons as that handler
 * allows; the other form adds one positive button labelled by the caller.
 */
package com.lorvotor.fileprovider.core;

import android.content.Context;
import android.content.DialogInterface;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.Dialogs;

/**
 * Default implementation of the {@link ErrorDisplay} abstraction.
 */
public final class DefaultErrorDisplay implements ErrorDisplay {
  @Override
  public void showErrorCode(Context context, ErrorType alert, int errorCode, Object... args) {
    Dialogs.showErrorCode(context, alert, errorCode, args);
  }



  @Override
  public void showError(Context context, final FPException ex, DialogInterface.OnClickListener onRetry) {
    CustomAlertDialogWrapper.CustomAlertBuilder builder = createBuilder(context, ex, true);
    // A handler must be registered for the exception's class, an ancestor of it, or FPException
    // itself. The same lookup also runs inside createBuilder.
    SmbInputValidator handler = ErrorHandlerRegistry.getInstance().findHandler(ex);

    // Without a retry listener, the dialog offers only Cancel and, if the handler allows it, the
    // support button.
    if (onRetry != null && handler.isRetryable())
      builder.setPositiveButton(R.string.retry, onRetry);

    if (handler.hasSupportOption()) {
      builder.setNeutralButton(R.string.get_support, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The error listener is read from CoreRegistry when the button is clicked, not when the
          // dialog is built.
          CoreRegistry.getInstance().getErrorHandler().onError(ex);
        }
      });
    }

    builder.show();
  }


  @Override
  public void showError(Context context, FPException ex, int buttonTextResId, DialogInterface.OnClickListener onOk,
      boolean showCancel) {
    CustomAlertDialogWrapper.CustomAlertBuilder builder =
        createBuilder(context, ex, showCancel);
    builder.setPositiveButton(buttonTextResId, onOk);
    builder.show();
  }


  private CustomAlertDialogWrapper.CustomAlertBuilder createBuilder(Context context, FPException ex,
      boolean showCancel) {
    CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(context);
    SmbInputValidator handler = ErrorHandlerRegistry.getInstance().findHandler(ex);

    builder.setIconResId(handler.getIconResId());
    builder.setTitleResId(handler.getTitleResId());
    builder.setMessage(ex.getLocalizedMessage());

    // Cancel gets a null listener, so none of the caller's code runs when it is pressed.
    if (showCancel)
      builder.setNegativeButton(android.R.string.cancel, null);

    return builder;
  }
}
