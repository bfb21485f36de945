/*
 * Uploads a local File into a folder of a source and returns a string result, taking a
 * CancelableProgress. FileProviderRegistry holds one instance, reached through getUploader.
 */
package com.lorvotor.fileprovider.callbacks;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;

import java.io.File;

/**
 * Uploads a file to a source
 */
public interface ItemUploader {
    /**
     * Unlike Provider.uploadItem, this takes a File and a folder id instead of path strings and a
     * guest flag. It declares the same nine exceptions, including upload cancellation and version
     * conflict.
     */
    String uploadFile(String sourceId,
                    File file,
                    String folderId,
                    CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPProviderNotFoundException, FPSourceNotFoundException;
}
