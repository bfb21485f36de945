/*
 * Progress display that can be shown with a message resource and cancel listener, then dismissed.
 */
package com.lorvotor.fileprovider.core;

import android.content.DialogInterface;

public interface ProgressView {
  void dismiss();

  void show(int messageResId, DialogInterface.OnCancelListener onCancel);
}
