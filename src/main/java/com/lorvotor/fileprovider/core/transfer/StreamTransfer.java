/*
 * Contract for moving data between a stream and a file named by a string, with optional
 * cancellation and progress. writeToFile reports every failure as FPGenericException. copyFromFile
 * can also throw FPItemUploadCancelledException and plain IOException.
 */
package com.lorvotor.fileprovider.core.transfer;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamTransfer {
    void writeToFile(InputStream is, String to, long totalBytes,
            CancelableProgress cancelProgress) throws FPGenericException;

    void copyFromFile(String from, OutputStream os, long totalBytes,
                  CancelableProgress cancelProgress)
        throws FPGenericException, FPItemUploadCancelledException,
               IOException;
}
