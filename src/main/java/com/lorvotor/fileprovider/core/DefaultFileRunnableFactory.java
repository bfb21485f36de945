/*
 * Creates a Runnable that opens a local file through ViewDocumentHelper when run.
 */
package com.lorvotor.fileprovider.core;

import android.content.Context;

import com.lorvotor.shareplus.ui.command.ViewDocumentHelper;

import java.io.File;

public final class DefaultFileRunnableFactory implements FileRunnableFactory {
  @Override
  public Runnable createRunnable(final Context context, File file) {
    // The absolute path is taken when the runnable is created. The context is held by the runnable
    // until it runs.
    final String path = file.getAbsolutePath();

    return new Runnable() {
      @Override
      public void run() {
        ViewDocumentHelper.openLocalFile(context, path, false);
      }
    };
  }
}
