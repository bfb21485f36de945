/*
 * Puts one ProgressDialog behind the ProgressView interface. The dialog is created in the
 * constructor and reused for every show.
 */
package com.lorvotor.fileprovider.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class ProgressDialogView implements ProgressView {
  private Context context;
  private ProgressDialog dialog;


  public ProgressDialogView(Context context) {
    this.context = context;
    this.dialog = new ProgressDialog(context);
  }


  @Override
  public void dismiss() {
    dialog.dismiss();
  }


  @Override
  public void show(int messageResId, DialogInterface.OnCancelListener onCancel) {
    dialog.setMessage(context.getString(messageResId));
    // Each show replaces the cancel listener set by the previous show.
    dialog.setOnCancelListener(onCancel);
    dialog.show();
  }
}
