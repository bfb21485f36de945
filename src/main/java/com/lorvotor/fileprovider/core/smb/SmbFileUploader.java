package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;

import java.io.File;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Writes a local file over an existing remote item, guarded by an optimistic version check.
 */
public final class SmbFileUploader implements ItemUploader {

    private SmbConnection client;
    private SourceRepository sources;
    private SmbErrorHandler errorHandler;

    public SmbFileUploader(SmbConnection client, SourceRepository sources, SmbErrorHandler errorHandler) {
        this.client = client;
        this.sources = sources;
        this.errorHandler = errorHandler;
    }

    @Override
    public String uploadFile(String provider, File file, String knownVersion, CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPSourceNotFoundException {
        SmbSource source = sources.getSource(provider);
        String path = SmbUtils.normalizePath(provider);
        SmbFile remoteFile = client.getFile(path, source);
        // knownVersion must parse as a long, or Long.valueOf throws NumberFormatException. If the
        // error handler returns without throwing, prevVersion stays 0 for the check.
        long prevVersion = 0;
        try {
            prevVersion = remoteFile.lastModified();
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        // The remote file must still match the version the caller started from.
        if (Long.valueOf(knownVersion) != prevVersion) {
            // The conflict carries the server's current version so the caller can retry from it.
            throw new FPItemUploadConflictException(String.valueOf(prevVersion));
        }
        // Reached only after the check passes. uploadTo always uses overwrite mode.
        client.uploadTo(remoteFile, source, file.getPath(), progress);
        // Fetched again to read the version after the write.
        SmbFile updatedFile = client.getFile(path, source);
        // If this read fails, the error goes to the error handler, as for the first read.
        try {
            knownVersion = String.valueOf(updatedFile.lastModified());
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        return knownVersion;
    }
}
