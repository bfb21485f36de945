package com.lorvotor.shareplus.ui.command;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.intent.LauncherHolder;
import com.lorvotor.shareplus.logic.SyncFileException;
import com.lorvotor.shareplus.logic.SyncFileHelper;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.provider.DocumentFiles;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.ResourceStrings;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers that save a document to a file through SyncFileHelper in the background and then
 * open that file with ACTION_VIEW.
 */
public final class ViewDocumentHelper {
    /**
     * Opens the document stored in the given file path
     *
     * @param context
     *            The activity where this action was initiated.
     * @param path
     *            The path of the file to open.
     * @param temporary
     *            True to grant only read access to the file.
     */
    public static void openLocalFile(Context context, String path,
            boolean temporary) {
        File file = new File(path);
        // A missing file is ignored silently; no error is shown.
        if (!file.exists()) {
            return;
        }
        // Temporary files get read access only; other files get both read and write access.
        int flags = temporary ? Intent.FLAG_GRANT_READ_URI_PERMISSION
                : Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Intent data = new Intent();
        data.setFlags(flags);
        data.setAction(Intent.ACTION_VIEW);
        String mime = DocumentFiles.getMimeType(path);
        // The data is a file URI for the path, and its type comes from DocumentFiles.getMimeType.
        data.setDataAndType(Uri.fromFile(new File(path)), mime);
        LauncherHolder.getLauncher().launch(context, data);
    }

    /**
     * Opens the document stored in the given URI.
     *
     * @param context
     *            The activity where this action was initiated.
     * @param uri
     *            The URI where the document is stored.
     * @param path
     *            The path of the file to open.
     * @param name
     *            The name of the document.
     * @param mime
     *            the mime type of the data
     */
    public static void openUri(Context context, Uri uri, String path, String name, String mime) {
        // Not temporary, so the opened file is granted write access as well.
        OpenRequest request = new OpenRequest(uri, path, name, mime, false);
        AsyncTask<OpenRequest, ?, ?> task = createTask(context);
        task.execute(request);
    }

    /**
     * Opens the document stored in the given URI, granting only read access
     * to the saved file.
     *
     * @param context
     *            The activity where this action was initiated.
     * @param uri
     *            The URI where the document is stored.
     * @param path
     *            The path of the file to open.
     * @param name
     *            The name of the document.
     * @param mime
     *            the mime type of the data
     */
    public static void openTemporaryUri(Context context, Uri uri, String path, String name, String mime) {
        // Temporary, so the opened file is granted read access only.
        OpenRequest request = new OpenRequest(uri, path, name, mime, true);
        AsyncTask<OpenRequest, ?, ?> task = createTask(context);
        task.execute(request);
    }

    /**
     * Creates the task that saves the document and then opens the saved file.
     */
    private static AsyncTask<OpenRequest, Void, SharedFileResult> createTask(final Context context) {
        // An AsyncTask can run only once, so every open builds a new one.
        return new AsyncTask<OpenRequest, Void, SharedFileResult>() {
            private OpenRequest request;

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context
                        .getString(R.string.saving_file_external_storage));
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancel(true) stops the result from reaching onPostExecute, so
                                // the file is not opened after the user cancels.
                                cancel(true);
                            }
                        });
                progressDialog.show();
            }

            @Override
            protected SharedFileResult doInBackground(OpenRequest... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(SharedFileResult result) {
                handleResult(result);
            }

            protected SharedFileResult saveInBackground(OpenRequest... params) {
                // Only the first request is used; it is kept so handleResult can read isTemporary.
                request = params[0];
                SharedFileResult result = new SharedFileResult();
                // At most one of path, ioError or syncError is set. If saveDocument returns null
                // without throwing, none is set and handleResult shows nothing.
                try {
                    String path = SyncFileHelper.saveDocument(request.getUri(),
                            request.getPath(), request.getName(),
                            request.getMimeType());
                    result.setPath(path);
                } catch (IOException e) {
                    result.setIoError(e);
                } catch (SyncFileException e) {
                    result.setSyncError(e);
                }
                return result;
            }

            protected void handleResult(SharedFileResult result) {
                // The dialog is dismissed before the file is opened or an error is shown.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (result.getPath() != null) {
                    openLocalFile(context, result.getPath(),
                            request.isTemporary());
                } else if (result.getIoError() != null) {
                    Log.e("ViewDocumentHelper", "IO error creating the shared file", result.getIoError());
                    // I/O failures show a generic message, while sync failures show the
                    // exception's own message and error type.
                    Dialogs.showErrorAlert(context, ResourceStrings.getString2(R.string.generic_application_error),
                           0, ErrorType.GENERIC_ERROR, null, result.getIoError());
                } else if (result.getSyncError() != null) {
                    SyncFileException cause = result.getSyncError();
                    Log.e("ViewDocumentHelper", "Error creating the shared file", cause);
                    Dialogs.showErrorAlert(context, cause.getLocalizedMessage(), 0,
                            cause.getErrorCode(), null, cause);
                }
            }
        };
    }

    /**
     * Holds the arguments of one open request for the background task.
     */
    private static class OpenRequest {

        private Uri uri;

        private String path;

        private String name;

        private boolean temporary;

        private String mimeType;

        public OpenRequest(Uri uri, String path, String name, String mimeType, boolean temporary) {
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.temporary = temporary;
            this.mimeType = mimeType;
        }

        public Uri getUri() {
            return uri;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        public String getMimeType() {
            return mimeType;
        }

        public boolean isTemporary() {
            return temporary;
        }

    }

    /**
     * Outcome of the save: either the saved path or the exception that stopped it.
     */
    private static class SharedFileResult {

        private String path;

        private IOException ioError;

        private SyncFileException syncError;

        public final String getPath() {
            return path;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        public final IOException getIoError() {
            return ioError;
        }

        public final void setIoError(IOException ioError) {
            this.ioError = ioError;
        }

        public final SyncFileException getSyncError() {
            return syncError;
        }

        public final void setSyncError(SyncFileException syncError) {
            this.syncError = syncError;
        }
    }

}
