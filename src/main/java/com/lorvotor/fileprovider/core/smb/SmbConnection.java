/*
 * Declares the remote file operations that the SMB provider, cursor query and uploader call, each
 * taking the SmbSource whose credentials and error context it uses, and each reporting failures as
 * FP exceptions.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;

import jcifs.smb.SmbFile;

public interface SmbConnection {

    /**
     * Copies the remote file into a local temp file and returns that file's path.
     */
    public String download(SmbFile file, SmbSource source, CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;

    /**
     * Returns the remote file at filePath, or throws FPItemNotFoundException when it does not
     * exist.
     */
    public SmbFile getFile(String filePath, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;

    /**
     * Uploads the local file apath to the remote path file and returns the remote file, replacing
     * an existing one only when overwrite is set.
     */
    public SmbFile uploadFile(String file, SmbSource source, String apath, boolean overwrite, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException,
            FPItemUploadCancelledException;

    /**
     * Replaces the contents of an existing remote file with the local file at aPath.
     */
    public void uploadTo(SmbFile file, SmbSource source, String aPath, CancelableProgress stopCallback)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException;

    /**
     * Returns the visible children of the folder at uncPath.
     */
    public SmbFile[] listChildren(String uncPath, SmbSource source, CancelSignal sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;

    /**
     * Reports whether the path exists; only a missing item gives false, and other failures are
     * thrown.
     */
    public boolean exists(String normalizedPath, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException;
}
