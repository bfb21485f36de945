/*
 * Starts or stops change notifications for a single file path.
 */
package com.lorvotor.fileprovider.core.storage;

public interface FileWatcher {
  void watch(String path, FileWatchListener listener);

  void unwatch(String path);
}
