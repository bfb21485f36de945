/*
 * Keeps one Android file observer per path and sets up watches over the cached provider files.
 * watchFiles finds the file_providers_cache folder directly under a files directory. It reports
 * each file in that folder once as changed and then watches it, so later changes arrive through
 * FileChangeObserver.
 */
package com.lorvotor.fileprovider.core.storage;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FileObserverRegistry implements FileWatcher {
  /**
   * Static, so every instance shares one map keyed by path. A second watch on the same path
   * stops and replaces the entry, and unwatch stops only the observer held in the map.
   */
  private static Map<String, FileObserver> observers = new HashMap();

  @Override public void watch(String path, FileWatchListener listener) {
    final FileObserver observer = new FileChangeObserver(path, listener);
    final FileObserver previous = observers.put(path, observer);
    if (previous != null) {
      previous.stopWatching();
    }
    observer.startWatching();
  }

  @Override public void unwatch(String path) {
    final FileObserver observer = observers.get(path);
    if (observer != null) {
      observer.stopWatching();
      observers.remove(path);
    }
  }

  public void watchFiles(File filesDir, FileWatchListener listener) {
    final File internalCacheDir = findCacheDir(filesDir);

    if (internalCacheDir != null) {
      for (File file : internalCacheDir.listFiles()) {
        // Each file is reported before its watch starts, so the listener also handles files that
        // were already present.
        listener.onFileChanged(file.getAbsolutePath());
        watch(file.getAbsolutePath(), listener);
      }
    }
  }

  /**
   * Looks only at direct children. It returns null without logging when no child has that name,
   * and logs when the directory is null or cannot be listed.
   */
  private static File findCacheDir(File filesDir) {
    if (filesDir == null) {
      Log.e("FPSyncFileHelperImpl", "Could not access the external storage directory - " +
          "filesDir is NULL");
    } else {
      File[] ch = filesDir.listFiles();
      if (ch != null) {
        for (File file : ch) {
          if (file.getName().equals("file_providers_cache")) {
            return file;
          }
        }
      } else {
        Log.e("FPSyncFileHelperImpl", "Could not access the external storage directory - listFiles returns NULL");
      }
    }
    return null;
  }
}
