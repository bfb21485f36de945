/*
 * Runs a callback's work in an AsyncFetchTask while a ProgressDialog is shown. On completion it
 * dismisses the dialog and reports success or the FPException. Cancelling the dialog only tells
 * the callback.
 */
package com.lorvotor.fileprovider.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;

public final class ProgressTaskRunner {
  public interface ProgressTaskCallback {
    void onRun() throws FPProviderNotFoundException;

    void onError(FPException ex);

    void onSuccess();

    void onCancel2();
  }


  public static void run(Context context, ProgressTaskCallback callback, String message) {
    run(context, callback, message, false);
  }


  public static void run(Context context, final ProgressTaskCallback callback, String message,
      boolean cancelable) {
    final ProgressDialog dialog = new ProgressDialog(context);
    // The three-argument run passes false. Because the key listener below consumes every key, only
    // a touch outside the dialog can cancel it, even when cancelable is true.
    dialog.setCancelable(cancelable);
    dialog.setCanceledOnTouchOutside(cancelable);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // The background task is not stopped here. Its later onResult or onError still dismisses
        // the dialog and calls the callback.
        callback.onCancel2();
      }
    });

    // Swallows all key events while the task runs
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
      }
    });

    new AsyncFetchTask<Void, Void, Void>() {
      @Override
      protected Void doRequest(Void... params) throws FPProviderNotFoundException {
        callback.onRun();
        return null;
      }


      @Override
      protected void onResult(Void result) {
        dialog.dismiss();
        callback.onSuccess();
      }


      @Override
      protected void onError(FPException error) {
        dialog.dismiss();
        callback.onError(error);
      }
    }.execute();

    // The task starts before the dialog is shown. When run is called on the main thread,
    // onPostExecute runs only after this method returns, so dismiss always comes after show.
    dialog.setMessage(message);
    dialog.show();
  }
}
