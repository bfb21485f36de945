/*
 * Remote file operations on one Dropbox account, given as a DropboxSource. Failures come back as
 * provider exceptions: not found, connectivity, missing permissions or generic. Uploads can also
 * fail as cancelled or conflicting.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;

import java.io.File;

public interface DropboxFileApi {
  Metadata getMetadata(DropboxSource source, String path)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException;

  /**
   * Declares no FPItemNotFoundException, because a missing item is answered with false.
   */
  boolean exists(DropboxSource source, String path) throws FPConnectivityException, FPGenericException,
      FPPermissionsRequiredException;

  String downloadFile(DropboxSource source, String path, CancelableProgress progress)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException;

  /**
   * DropboxClientImpl fills this result by listing the folder at the path.
   */
  ListFolderResult getFileMetadata(DropboxSource source, String path)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException;

  /**
   * A conflict is reported with the current remote revision carried in the exception.
   */
  FileMetadata uploadFile(DropboxSource source, String path, File file, String version, CancelableProgress progress)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException,
      FPItemUploadConflictException, FPPermissionsRequiredException;
}
