/*
 * Runs a pick through the system ACTION_GET_CONTENT chooser and turns the chosen Uri into a local
 * FileModel. A pick method records the listener and the source that sets the MIME filter, then
 * launchFilePicker starts the chooser from the host fragment with request code 100. The host must
 * forward its result to onActivityResult. On RESULT_OK an AsyncOperation shows a progress dialog
 * and copies the file in resolveUri. In onDone it then reports an error, offers to pick again
 * after a rejection, or hands the model to the callback. documentSource and fileSource persist
 * between picks and also steer the acceptance checks.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.provider.DocumentFiles;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.shareplus.ui.model.FileModel;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Lets the user pick a document through the system file picker.
 */

public final class FilePickerHelper {

    /**
     * Receives the copied file only after it has passed the acceptance and validity checks.
     */
    public interface PickCallback {

        void onFileSelected(FileModel fileModel);

    }

    /**
     * Supplies the activity for dialogs, the controller context, and the startActivityForResult
     * call that launches the chooser.
     */
    private BaseContentFragment<?> host;

    /**
     * When set, the MIME type of its URI path becomes the chooser filter, and its file extension
     * is what isAcceptable requires.
     */
    private SharePointItem documentSource;

    /**
     * Used for the filter only when documentSource is null; null here means any type.
     */
    private ContentType fileSource;

    private AsyncOperation<PickRequest, Void, FileModel> loadTask;

    /**
     * Created in onStarted and dismissed in onDone.
     */
    private ProgressDialog progressDialog;

    private PickCallback callback;


    /**
     * Creates a new helper instance.
     */

    public FilePickerHelper(BaseContentFragment<?> host) {
        this.host = host;
    }

    private String getMimeFilter() {
        return fileSource.isAudio() ? "audio/*" : fileSource.isImage() ? "image/*" : fileSource.isVideo() ? "video/*" : null;
    }

    private String resolveMimeType(boolean forceAnyType) {

        String mimeType = null;
        if (!forceAnyType) {

            if (documentSource != null) {

                try {
                    // A malformed URI only logs the stack trace and leaves mimeType null, so the
                    // filter falls back to any type.
                    mimeType = DocumentFiles.getMimeType(documentSource.getUri().getPath());

                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            } else if (fileSource != null) {
                mimeType = getMimeFilter();
            }
        }

        mimeType = TextUtils.isEmpty(mimeType) ? "*/*" : mimeType;
        return mimeType;
    }

    private void launchFilePicker(boolean forceAnyType) {

        final Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        final String mimeType = resolveMimeType(forceAnyType);

        request.setType(mimeType);
        try {
            // onActivityResult does not check this request code, so it handles whatever result the
            // host passes in.
            host.startActivityForResult(request, 100);

        } catch (final ActivityNotFoundException ex) {

            // Retry once without a type filter before reporting the error
            if (forceAnyType) {
                final DataManagerException error = new DataManagerException(ExceptionMapper.fromException(ex));
                Dialogs.showError(host.getActivity(), error, null);
            } else {
                launchFilePicker(true);
            }
        }
    }

    private AsyncOperation<PickRequest, Void, FileModel> createLoadTask() {
        return new AsyncOperation<PickRequest, Void, FileModel>() {

            @Override
            protected void onStarted() {
                // The progress dialog uses the controller's context, not the fragment's activity.
                final Context context = host.getController().getContext();
                progressDialog = Dialogs.showProgress(context, R.string.loading);
            }

            @Override
            protected FileModel runOperation(final SyncMode syncMode, final PickRequest... inputs) throws DataManagerException {

                // Only the first request is read; onActivityResult always passes exactly one.
                final PickRequest request = inputs[0];
                FileModel result = resolveUri(null, request.uri);
                return result;
            }

            @Override
            protected void onDone(boolean succeeded, final FileModel result, final DataManagerException error) {

                // The dialog is dismissed before branching, so it closes on error, rejection and
                // success alike.
                progressDialog.dismiss();
                progressDialog = null;

                if (error != null) {
                    // The empty action only closes the error dialog and starts no retry.
                    Dialogs.showError(host.getActivity(), error, new ClickAction() {
                        @Override
                        public void onAction() {
                        }
                    });

                } else if (result == null) {

                    // A null result covers a rejected private path, a wrong extension or MIME
                    // type, a missing display name, an empty or null cursor, a model failing
                    // isValid, or a detached fragment.
                    showInvalidDocumentDialog();
                } else {

                    if (callback != null){
                        callback.onFileSelected(result);
                    }
                }
            }
        };
    }

    /**
     * Starts the picking process for an instance of this class. <br>
     * The {@link #onActivityResult(int, int, Intent)} method is called to consume the result.
     */

    public void pickFromDocument(SharePointItem documentSource, PickCallback callback) {
        this.callback = callback;
        this.documentSource = documentSource;
        launchFilePicker(false);
    }

    /**
     * Starts the picking process for an instance of this class. <br>
     * The {@link #onActivityResult(int, int, Intent)} method is called to consume the result.
     */

    public void pickFromFile(ContentType fileSource, PickCallback callback) {
        this.callback = callback;
        this.fileSource = fileSource;
        launchFilePicker(false);
    }

    /**
     * Starts the picking process for an instance of this class. <br>
     * The {@link #onActivityResult(int, int, Intent)} method is called to consume the result.
     */

    public void pick( PickCallback callback) {
        pickFromFile(null, callback);
    }

    /**
     * Consumes the result of the file picker activity.
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick does nothing, so the callback is never called for it.
        if (resultCode == Activity.RESULT_OK) {
            loadTask = createLoadTask();

            final Uri uri = data.getData();
            // A new task is created for each result instead of reusing the previous loadTask.
            loadTask.execute(new PickRequest[]{new PickRequest(uri)});
        }
    }

    private void showInvalidDocumentDialog() {

        final FragmentActivity activity = host.getActivity();
        // The fragment may already be detached when the task finishes; in that case no dialog is
        // shown.
        if (activity == null) {
            return;
        }

        final CustomAlertBuilder builder = new CustomAlertBuilder(activity);
        builder.setTitleResId(R.string.invalid_document_alert_title);
        builder.setMessageResId(R.string.invalid_document_alert_text);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.select_file, new ClickAction() {

            @Override
            protected void onAction() {
                // Launches again with the same source filter as the first attempt.
                launchFilePicker(false);
            }
        });
        builder.show();
    }

    /**
     * A readable local path outside the app's private data is copied directly, a private one is
     * rejected; anything else goes through the content resolver. A
     * model that fails isValid becomes null.
     */
    private FileModel resolveUri(SharePointItem source, Uri uri) throws DataManagerException {

        String path = uri.getPath();
        FileModel result;
        // A Uri whose path names an existing local file is copied directly; any other Uri goes
        // through the content resolver.
        if (!TextUtils.isEmpty(path) && FileUtils.fileExists(path)) {
            result = isPrivateFile(path) ? null : loadFromPath(source, path);

        } else {
            result = loadFromUri(uri);
        }

        if (result != null) {

            if (!result.isValid()) {
                result = null;
            }
        }

        return result;
    }

    private boolean isPrivateFile(String path) {
        try {
            final Context context = host.getController().getContext();
            // Canonical paths resolve links and dot segments, so a path that reaches the data
            // directory through them is still caught.
            final String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            final String filePath = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as /data/data/app2 from matching the
            // data directory /data/data/app.
            return filePath.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            // A path that cannot be resolved is treated as private and therefore rejected.
            return true;
        }
    }

    private FileModel loadFromPath(SharePointItem source, String path) throws DataManagerException {

        FileModel result;
        if (!isAcceptable(path)) {
            result = null;

        } else {
            try {
                // The source is copied into a cache temp file so the model points at a copy the
                // app controls, while the original file name is kept.
                final File targetFile = FileUtils.createCacheTempFile("upload");
                FileUtils.copyFileFromPath(path, targetFile);

                String targetPath = targetFile.getAbsolutePath();
                String fileName = PathUtils.getFileName(path);
                result = new FileModel(targetPath, fileName);

            } catch (final IOException ex) {
                // Copy failures become a DataManagerException, which onDone shows as an error
                // dialog.
                throw new DataManagerException(ExceptionMapper.fromException(ex));
            }
        }

        return result;
    }

    private static class PickRequest {

        public Uri uri;

        public PickRequest(Uri uri) {
            this.uri = uri;
        }
    }

    private String getStringColumn(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        // A missing column gives null instead of an exception.
        return index >= 0 ? cursor.getString(index) : null;
    }

    private FileModel loadFromUri(Uri uri) throws DataManagerException {

        FileModel result = null;
        final FragmentActivity activity = host.getActivity();

        if (activity != null) {
            final Context context = activity.getApplicationContext();
            final ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    // Only the first row is read; an empty cursor means there is no file.
                    if (!cursor.moveToNext()) {
                        return null;
                    }
                    final String fileName = getStringColumn(cursor , OpenableColumns.DISPLAY_NAME);

                    if (!TextUtils.isEmpty(fileName)) {

                        final String mimeType = resolveMimeType(false);
                        boolean validMime = false;
                        if (!TextUtils.isEmpty(mimeType) && !mimeType.equals("*/*")) {
                            final int typeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                            if (typeIndex >= 0) {
                                final String receivedType = cursor.getString(typeIndex);
                                // Example: an expected application/pdf and a provider type of
                                // APPLICATION/PDF accept the file whatever its name.
                                validMime = mimeType.equalsIgnoreCase(receivedType);
                            }
                        }

                        // Without a documentSource, isAcceptable returns true, so any file with a
                        // display name is accepted.
                        final boolean acceptable = validMime || isAcceptable(fileName);
                        if (acceptable) {
                            // The content is copied to a local file named after the display name,
                            // and the model records that path.
                            final String targetPath = FileUtils.copyUriToFile(activity, uri, fileName);

                            result = new FileModel(targetPath, fileName);
                        }
                    }

                } finally {
                    // The cursor is closed on every path, including the early return for an empty
                    // cursor.
                    cursor.close();
                }
            }
        }

        return result;
    }

    private boolean isAcceptable(String path) {
        boolean result = true;
        // Without a documentSource, every path is acceptable.
        if (documentSource != null) {
            final String fileExtension = PathUtils.getFileExtension(path);
            final String expectedExtension = documentSource.getFileExtension();
            if (expectedExtension == null) {
                // A source with no extension accepts only files that also have none.
                result = fileExtension == null;

            } else {
                // Extensions are compared ignoring case, so an expected pdf also matches PDF.
                result = expectedExtension.equalsIgnoreCase(fileExtension);
            }
        }

        return result;
    }
}
