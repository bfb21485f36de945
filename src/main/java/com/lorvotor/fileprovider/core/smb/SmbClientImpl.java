/*
 * Carries out SMB file operations through jcifs for a configured source: listing a folder, looking
 * up a file, checking that it exists, downloading it to a local cache file and uploading a local
 * file. Each remote call asks the factory for a new client built from the given SmbSource. Most
 * calls go through execute, which turns MalformedURLException into FPGenericException and passes
 * SmbException to the shared error handler. An upload first writes to a sibling "<target>.upload"
 * file, then deletes the target when overwriting and renames the temp file onto it. The
 * FileStreamTransfer copies the bytes in both directions.
 */
package com.lorvotor.fileprovider.core.smb;

import android.util.Log;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.core.transfer.FileStreamTransfer;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public final class SmbClientImpl implements SmbConnection {

    /**
     * Builds a new SmbClient for every operation from the source's credentials, so no client or
     * session is kept between calls.
     */
    private final SmbClientFactory fileFactory;
    /**
     * Copies bytes between local files and SMB streams, and takes the CancelableProgress given to
     * download and writeStream.
     */
    private final FileStreamTransfer streamCopier;
    /**
     * Receives each SmbException caught in this class, together with its source; when it returns
     * instead of throwing, the calling method carries on with the value it holds so far.
     */
    private final SmbErrorHandler errorHandler;

    public SmbClientImpl(SmbClientFactory clientFactory, SmbErrorHandler errorHandler, FileStreamTransfer copier) {
        fileFactory = clientFactory;
        this.errorHandler = errorHandler;
        streamCopier = copier;
    }

    @Override
    public SmbFile[] listChildren(final String uncPath, final SmbSource source, final CancelSignal sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        // Lists the visible entries under uncPath with the source's credentials; the result is
        // null if the error handler returns without throwing.
        return execute(
                new SmbOperation<SmbFile[]>() {
            @Override
            public SmbFile[] call()
                    throws MalformedURLException, SmbException {
                return fetchChildren();
            }

            public SmbFile[] fetchChildren()
                    throws MalformedURLException, SmbException {
                SmbClient client = fileFactory.createClient(source);
                return client.listFiles(uncPath);
            }
        }, source
        );
    }

    @Override
    public String download(SmbFile file, SmbSource source, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        // Returns the absolute path of a new cache temp file holding the remote bytes; after a
        // successful copy nothing here deletes that file, so it is left to the caller.
        InputStream is = null;
        String tmpDownloadFile = null;
        boolean copied = false;
        // The remote stream is opened in its own step so that SMB errors reach the error handler
        // while other I/O errors become FPGenericException.
        try {
            is = file.getInputStream();
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        } catch (IOException e) {
            throw FPGenericException.fromThrowable(e);
        }
        try {
            final File tmpFile = FileUtils.createCacheTempFile("download");
            tmpDownloadFile = tmpFile.getAbsolutePath();
            // getContentLength is passed as the expected size of the copy, which the copier gets
            // along with the progress callback.
            streamCopier.writeToFile(is, tmpDownloadFile, file.getContentLength(), sd);
            // Set only after the copy returns, so a throw from the copy leaves copied false and
            // the finally block deletes the partial temp file.
            copied = true;
        } catch (DataManagerException e) {
            throw FPGenericException.fromThrowable(e);
        } finally {
            // Runs on every path, so the remote stream is closed even when the copy throws.
            FileUtils.closeQuietly((Closeable) is);
            if (!copied && tmpDownloadFile != null) {
                new File(tmpDownloadFile).delete();
            }
        }
        return tmpDownloadFile;
    }

    @Override
    public void uploadTo(SmbFile file, SmbSource source, String aPath, CancelableProgress stopCallback)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException {
        // Always replaces the target: overwrite is true, so the existing remote file is deleted
        // before the uploaded temp file is renamed onto it.
        uploadAndReplace(file, source, aPath, true, stopCallback);
    }

    @Override
    public SmbFile uploadFile(final String filePath, final SmbSource source, String apath, boolean overwrite, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException {
        // Resolves the remote target without an exists() check, so a file name that is not on the
        // server yet is accepted; apath is the local file whose bytes are sent.
        final SmbFile file = execute(
                new SmbOperation<SmbFile>() {
            @Override
            public SmbFile call()
                    throws MalformedURLException {
                return fetchFile();
            }

            public SmbFile fetchFile()
                    throws MalformedURLException {
                SmbClient client = fileFactory.createClient(source);
                return client.getFile(filePath);
            }
        }, source
        );

        return uploadAndReplace(file, source, apath, overwrite, sd);
    }

    @Override
    public SmbFile getFile(String filePath, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        SmbFile remoteFile = null;
        // The client is created inside the try so that a MalformedURLException from building the
        // path becomes FPGenericException.
        try {
            final SmbClient client = fileFactory.createClient(source);
            remoteFile = client.getFile(filePath);
            // A false exists() result is reported as FPItemNotFoundException.
            if (!remoteFile.exists()) {
                throw new FPItemNotFoundException();
            }
        } catch (MalformedURLException e) {
            throw FPGenericException.fromThrowable(e);
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        return remoteFile;
    }

    @Override
    public boolean exists(String filePath, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException {
        boolean result = false;
        try {
            // Only FPItemNotFoundException is turned into false; every other failure propagates,
            // so false means the lookup worked and found nothing.
            getFile(filePath, source);
            result = true;
        } catch (FPItemNotFoundException e) {
        }
        return result;
    }

    // Uploads into a temporary ".upload" file next to the target before it is put in place.
    private SmbFile uploadAndReplace(SmbFile file, SmbSource source, String aPath, boolean overwrite, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException {
        // The temp path is getPath() of the target plus ".upload", so "x" gives "x.upload".
        final String tempFilePath = file.getPath() + ".upload";
        try {
            // The whole local file at aPath is written to the temp remote file before the target
            // is touched, so a copy that throws leaves the target as it was.
            final SmbFile tempFile = createRemoteFile(tempFilePath, source, aPath, sd);
            // delete() is called on the target before renameTo(file) only in overwrite mode.
            if (overwrite) {
                // With overwrite false the existing target stays in place, and renameTo alone
                // decides what happens when the name is taken.
                file.delete();
            }
            tempFile.renameTo(file);
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        // Returns the same SmbFile object that was passed in as the target.
        return file;
    }

    private SmbFile createRemoteFile(final String filePath, final SmbSource source, String aPath, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException {
        // Unlike getFile, there is no exists() check, so a path that does not yet exist is accepted.
        final SmbFile existingFile = execute(
                new SmbOperation<SmbFile>() {
            @Override
            public SmbFile call()
                    throws MalformedURLException {
                return fetchFile();
            }

            public SmbFile fetchFile()
                    throws MalformedURLException {
                SmbClient client = fileFactory.createClient(source);
                return client.getFile(filePath);
            }
        }, source
        );
        // The remote temp file is created by opening its output stream; writeStream deletes it
        // again if the copy does not finish.
        writeStream(existingFile, source, aPath, sd);
        return existingFile;
    }

    private void writeStream(SmbFile file, SmbSource source, final String fromPath, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException {
        OutputStream os = null;
        // Starts true and is cleared only after the copy returns, so every exception path ends
        // with the half-written remote file deleted.
        boolean shouldDelete = true;
        try {
            os = file.getOutputStream();
            // The length of the local file is read up front and passed as the total size for the
            // copy.
            final long size = new File(fromPath).length();
            streamCopier.copyFromFile(fromPath, os, size, sd);
            shouldDelete = false;
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        } catch (IOException e) {
            throw FPGenericException.fromThrowable(e);
        } finally {
            // The stream is closed before the delete, so the remote file is no longer held open
            // when it is removed.
            FileUtils.closeQuietly(os);
            deleteOnFailure(file, shouldDelete);
        }
    }

    /**
     * A failed delete is only logged, so it cannot replace the exception that started the cleanup.
     */
    private void deleteOnFailure(SmbFile file, boolean shouldDelete) {
        try {
            if (shouldDelete) {
                file.delete();
            }
        } catch (SmbException e) {
            Log.e("SmbProvider", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs the operation and maps its two checked exceptions: MalformedURLException becomes
     * FPGenericException and SmbException goes to the error handler, in which case null is
     * returned if the handler does not throw.
     */
    private <T> T execute(SmbOperation<T> operation, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        T result = null;
        try {
            result = operation.call();
        } catch (MalformedURLException me) {
            throw FPGenericException.fromThrowable(me);
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        return result;
    }

    /**
     * Lets each anonymous operation throw MalformedURLException and SmbException, so that execute
     * can map both in one place.
     */
    private static interface SmbOperation<T> {

        public T call()
                throws MalformedURLException, SmbException;
    }
}
