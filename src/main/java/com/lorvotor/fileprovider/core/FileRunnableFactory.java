/*
 * Turns a context and a file into a Runnable that acts on the file.
 */
package com.lorvotor.fileprovider.core;

import android.content.Context;

import java.io.File;

public interface FileRunnableFactory {
  Runnable createRunnable(Context context, File file);
}
