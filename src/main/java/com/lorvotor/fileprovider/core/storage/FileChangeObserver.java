/*
 * Android FileObserver for one path that reports finished writes and moved-in files to a listener,
 * always passing the watched path rather than the event's name.
 */
package com.lorvotor.fileprovider.core.storage;

import android.os.FileObserver;

public class FileChangeObserver extends FileObserver {
  private FileWatchListener listener;
  private String path;

  public FileChangeObserver(String path, FileWatchListener listener) {
    super(path);
    this.path = path;
    this.listener = listener;
  }

  @Override
  public final void onEvent(int event, String nothing) {
    // 8 = CLOSE_WRITE, 128 = MOVED_TO
    switch(event) {
      case 8:
      case 128:
        listener.onFileChanged(path);
    }
  }
}
