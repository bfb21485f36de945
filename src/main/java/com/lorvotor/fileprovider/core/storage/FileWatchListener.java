/*
 * Callback that receives the path of a file seen to change.
 */
package com.lorvotor.fileprovider.core.storage;

public interface FileWatchListener {
  void onFileChanged(String path);
}
