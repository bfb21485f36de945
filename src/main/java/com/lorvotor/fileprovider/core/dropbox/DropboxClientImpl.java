/*
 * Adapts a DropboxClient to the session and file interfaces the provider uses. It builds the
 * browser sign-in URL, catches the redirect in a WebView to pull out the token and uid, and wraps
 * each remote call so Dropbox SDK exceptions become the provider's FP exceptions. File calls take
 * a DropboxSource and use its OAuth2 token. Their failures pass through throwMappedError, which
 * turns lookup errors into FPItemNotFoundException and hands the rest to the injected
 * DropboxErrorHandler. Uploads first check for cancellation and revision conflicts before falling
 * back to that mapping.
 */
package com.lorvotor.fileprovider.core.dropbox;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.core.dropbox.client.DropboxClient;
import com.lorvotor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DropboxClientImpl implements DropboxSessionApi, DropboxFileApi {
  /**
   * Used only by authUrl to identify the app in the authorization request.
   */
  private String clientId;
  private DropboxClient client;
  private DropboxErrorHandler errorHandler;

  public DropboxClientImpl(String clientId, DropboxClient client, DropboxErrorHandler errorHandler) {
    this.clientId = clientId;
    this.client = client;
    this.errorHandler = errorHandler;
  }

  @Override public void startAuthentication(Context context, String clientAuthId, String[] extraParams) {
    client.startAuthentication(context, clientAuthId, extraParams);
  }

  /**
   * Asks for the token in the redirect fragment and forces the approval screen each time. The
   * redirect target must match the prefix tested in shouldOverrideUrlLoading, or the WebView never
   * hands the result back.
   */
  @Override public String authUrl() {
    return "https://www.dropbox.com/oauth2/authorize?client_id=" + clientId +
        "&response_type=token&force_reapprove=true&redirect_uri=" +
        "https://redirect.example/dropboxAuthFinishCallback";
  }

  @Override public DropboxClient.Credentials getAuthInfo() {
    return client.getAuthInfo();
  }

  @Override public WebViewClient createWebViewClient(final DropboxSessionApi.AuthCallback cb) {

    return new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean finished = false;

        // Returning true for any redirect URL keeps the WebView from loading it, even when it
        // carries neither a token nor an error. Every other URL returns false and loads normally.
        if (url.startsWith("https://redirect.example/dropboxAuthFinishCallback")) {
          // The callback fires only when the redirect carries a result. For an error redirect
          // parseCredentials yields null, so the callback then receives null credentials.
          if (url.contains("error=") || url.contains("access_token=")) {
            DropboxClient.Credentials credentials = parseCredentials(url);
            cb.onAuthenticated(credentials);
          }

          finished = true;
        }

        return finished;
      }
    };
  }

  // The token and uid arrive in the fragment of the redirect URL.
  private DropboxClient.Credentials parseCredentials(String url) {
    // Stays null for an error URL or one with no fragment. Example: a fragment of
    // access_token=abc&uid=42 gives uid 42 and token abc, and a parameter that is left out stays
    // an empty string.
    DropboxClient.Credentials credentials = null;
    if (!url.contains("error=")) {
      int hashIndex = url.indexOf("#");
      if (hashIndex != -1) {
        String[] params = url.substring(hashIndex + 1).split("&");
        String uId = "";
        String token = "";

        for (String param : params) {
          if (param.startsWith("access_token=")) {
            token = param.substring("access_token=".length(), param.length());
          } else if (param.startsWith("uid=")) {
            uId = param.substring("uid=".length(), param.length());
          }
        }

        credentials = new DropboxClient.Credentials(uId, token);
      }
    }
    return credentials;
  }

  @Override public FullAccount fetchAccountInfo(String userId,
      String oauth2Token) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
    FullAccount accountInfo = null;
    try {
      accountInfo = client.getAccountInfo(oauth2Token);
    } catch (DbxException e1) {
      // The single-argument handler has no source, so with DropboxErrorHandlerImpl an
      // invalid-token error surfaces as FPGenericException rather than
      // FPPermissionsRequiredException. If a handler returns without throwing, null is returned.
      errorHandler.handle(e1);
    }
    return accountInfo;
  }

  @Override public Metadata getMetadata(DropboxSource source, String path) throws FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
    Metadata metadata = null;
    try {
      metadata = client.getMetadata(source.getOauth2Token(), path);
      // DeletedMetadata is reported as not found, like a lookup error.
      if (metadata instanceof DeletedMetadata) {
        // This is not a DbxException, so the catch below does not take it and it reaches the
        // caller directly.
        throw new FPItemNotFoundException();
      }
    } catch (DbxException e1) {
      throwMappedError(e1, source);
    }
    return metadata;
  }

  @Override public boolean exists(DropboxSource source, String path) throws FPConnectivityException,
      FPGenericException, FPPermissionsRequiredException {
    boolean exists = false;
    try {
      // Only not-found counts as absent; connectivity, permission and generic errors still
      // propagate to the caller.
      getMetadata(source, path);
      exists = true;
    } catch (FPItemNotFoundException ignored) {}
    return exists;
  }

  @Override public String downloadFile(DropboxSource source, String path, CancelableProgress progress) throws
      FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
    String filePath = null;
    try {
      String accessToken = source.getOauth2Token();
      filePath = client.downloadFile(accessToken, path, progress);
    } catch (DbxException e1) {
      throwMappedError(e1, source);
    }
    return filePath;
  }

  private boolean isCancelled(CancelableProgress progress) {
    // Expects a non-null progress. The upload's catch blocks use it to tell a user cancel apart
    // from a real failure.
    return progress.getSignal().isCancelled();
  }

  private void throwMappedError(DbxException e1, DropboxSource source) throws
      FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
    if (isNotFound(e1)) {
      throw new FPItemNotFoundException(e1);
    } else {
      errorHandler.handle(e1, source);
    }
  }

  /**
   * Any GetMetadataErrorException counts as not found, whatever its inner reason. Other SDK
   * errors, including those from listing, downloading or uploading, go to the error handler.
   */
  private boolean isNotFound(DbxException e1) {
    return e1 instanceof GetMetadataErrorException;
  }

  /**
   * True only when the upload failed on its path with a conflict reason; other upload errors fall
   * through to throwMappedError.
   */
  private boolean isConflict(DbxException e1) {
    return e1 instanceof UploadErrorException
        && ((UploadErrorException)e1).errorValue.isPath()
        && ((UploadErrorException)e1).errorValue.getPathValue().getReason().isConflict();
  }

  @Override public ListFolderResult getFileMetadata(DropboxSource source, String path) throws FPConnectivityException,
      FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException {
    ListFolderResult folder = null;
    try {
      String accessToken = source.getOauth2Token();
      folder = client.listFolder(accessToken, path);
    } catch (DbxException e1) {
      throwMappedError(e1, source);
    }
    return folder;
  }

  @Override public FileMetadata uploadFile(DropboxSource source, String path, File fileToUpload, String version,
      CancelableProgress progress)
      throws FPConnectivityException, FPGenericException, FPItemNotFoundException,
      FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException {
    FileInputStream fileInputStream;
    try {
      // The stream is opened before the try that closes it, so a missing local file is logged and
      // reported as FPGenericException without reaching the client.
      fileInputStream = new FileInputStream(fileToUpload);
    } catch (FileNotFoundException e) {
      Log.e("DropboxClientImpl",  "Error while creating file stream for file upload: "
          + e.getMessage(), e);
      throw FPGenericException.fromThrowable(e);
    }

    FileMetadata metadata = null;
    String oauth2Token = source.getOauth2Token();
    try {
      metadata = client.uploadFile(oauth2Token, path, fileInputStream,
          fileToUpload.length(), version, progress);

    } catch (DbxException e1) {
      // Cancellation is checked first, so an SDK error raised after the user cancelled is reported
      // as cancelled even if it is also a conflict.
      if (isCancelled(progress)) {
        throw new FPItemUploadCancelledException();
      } else if (isConflict(e1)) {
        // Fetches the current remote metadata to report its revision in the conflict exception.
        // The cast assumes the path still holds a file, and any error from this lookup replaces
        // the conflict.
        FileMetadata conflictFile = (FileMetadata) getMetadata(source, path);
        String conflictVersion = conflictFile.getRev();
        throw new FPItemUploadConflictException(conflictVersion);
      } else {
        throwMappedError(e1, source);
      }
    } catch (IOException e1) {
      if (isCancelled(progress)) {
        throw new FPItemUploadCancelledException();
      } else {
        throw FPGenericException.fromThrowable(e1);
      }
    } finally {
      // Runs on success and on every exception path, so the stream is released even when the
      // conflict lookup throws.
      FileUtils.closeQuietly(fileInputStream);
    }
    return metadata;
  }
}
