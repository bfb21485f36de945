/*
 * Resolves an item id to a locally downloaded Dropbox file, skipping the download when the caller
 * already has the current revision. The source comes from the store by item id and the remote path
 * from parsing the same id. The returned ResolvedItem carries the file, its remote name and its
 * revision.
 */
package com.lorvotor.fileprovider.core.dropbox;

import android.text.TextUtils;

import com.dropbox.core.v2.files.FileMetadata;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemResolver;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;

import java.io.File;

public final class DropboxItemProvider implements ItemResolver {
  private final DropboxFileApi fileApi;
  private final DropboxSourceStore sourceStore;

  public DropboxItemProvider(DropboxFileApi fileApi, DropboxSourceStore sourceStore) {
    this.fileApi = fileApi;
    this.sourceStore = sourceStore;
  }

  @Override public ResolvedItem resolveItem(String itemId, String knownVersion, CancelableProgress progress)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException,
      FPPermissionsRequiredException, FPSourceNotFoundException {
    DropboxSource dropboxSource = sourceStore.getSource(itemId);
    PathUtils.PathParts parsedPath = PathUtils.parsePath(itemId);
    String path = parsedPath.getPath();
    ResolvedItem result = null;

    // The cast to FileMetadata throws ClassCastException if getMetadata returns another type.
    FileMetadata metadata = (FileMetadata)fileApi.getMetadata(dropboxSource, path);
    String newVersion = metadata.getRev();
    // An empty or missing revision never counts as up to date. Example: known a1 and remote a1
    // gives true and a null result; known a1 and remote b2 downloads again.
    boolean upToDate = !TextUtils.isEmpty(newVersion) && newVersion.equals(knownVersion);

    if (!upToDate) {
      String filePath = fileApi.downloadFile(dropboxSource, path, progress);

      // A null download path also leaves the result null, so callers see the same value as for an
      // up-to-date item.
      if (filePath != null) {
        File downloadedFile = new File(filePath);
        String version = metadata.getRev();
        result = new ResolvedItem(downloadedFile, metadata.getName(), version, null);
      }
    }

    return result;
  }
}
