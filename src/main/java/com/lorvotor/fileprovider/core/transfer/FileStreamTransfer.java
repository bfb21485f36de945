/*
 * Moves bytes between a stream and a local file in 4096-byte chunks. An optional
 * CancelableProgress is checked before each write and told the running byte count after it. A file
 * that cannot be opened becomes an FPGenericException in both methods. writeToFile also wraps
 * every IOException, while copyFromFile lets read and write IOExceptions through.
 */
package com.lorvotor.fileprovider.core.transfer;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Treats the string as a local file path. writeToFile writes the stream into that file;
 * copyFromFile copies that file into the caller's stream.
 */
public final class FileStreamTransfer implements StreamTransfer {

    @Override
    public void writeToFile(InputStream is, String to, long totalBytes, CancelableProgress cancelProgress) throws FPGenericException {
        FileOutputStream fos;
        try {
            // FileOutputStream creates the file or truncates an existing one.
            fos = new FileOutputStream(to);
        } catch (FileNotFoundException e) {
            throw FPGenericException.fromThrowable(e);
        }
        CancelSignal cancel = null;
        ProgressListener progress = null;
        // With a null cancelProgress the copy runs with no cancellation checks and no progress
        // calls.
        if (cancelProgress != null) {
            cancel = cancelProgress.getSignal();
            progress = cancelProgress.getProgress();
        }
        
        final BufferedOutputStream bos = new BufferedOutputStream(fos);
        try{
            final byte[] buff = new byte[4096];
            int nread;
            long totalRead = 0;
            while((nread = is.read(buff)) != -1) {
                // The check comes after a read but before its write, so a chunk read after
                // cancellation is never written; the partly written file is not deleted here.
                if (cancel != null && cancel.isCancelled()) {
                    throw FPGenericException.cancelled();
                }
                bos.write(buff, 0, nread);
                if (progress != null) {
                    // Example: with totalBytes 10000 the listener sees 4096, 8192 and then 10000;
                    // totalBytes is passed through unchecked.
                    totalRead += nread;
                    progress.onProgress(totalRead, totalBytes);
                }
            }
            // The flush is inside the try, so a flush failure is also wrapped as
            // FPGenericException.
            bos.flush();
        } catch (IOException ioe) {
            throw FPGenericException.fromThrowable(ioe);
        } finally {
            FileUtils.closeQuietly(bos);
        }
    }

    @Override
    public void copyFromFile(String from, OutputStream os, long totalBytes, CancelableProgress cancelProgress) throws FPGenericException, FPItemUploadCancelledException, IOException {
        FileInputStream fis;
        try {
            fis = new FileInputStream(from);
        } catch (FileNotFoundException fnfe) {
            throw FPGenericException.fromThrowable(fnfe);
        }
        
        CancelSignal cancel = null;
        ProgressListener progress = null;
        if (cancelProgress != null) {
            cancel = cancelProgress.getSignal();
            progress = cancelProgress.getProgress();
        }
        
        // The buffered stream wraps the caller's stream, and it is passed to closeQuietly in the
        // finally block.
        final BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            final byte[] buff = new byte[4096];
            int nread;
            long totalRead = 0;
            while((nread = fis.read(buff)) !=-1) {
                if (cancel != null && cancel.isCancelled()) {
                    // copyFromFile cancels with FPItemUploadCancelledException, unlike writeToFile.
                    // IOExceptions from reading or writing propagate unwrapped.
                    throw new FPItemUploadCancelledException();
                }
                bos.write(buff, 0, nread);
                if (progress != null) {
                    totalRead += nread;
                    // The reported count is cumulative, and totalBytes is only passed through.
                    progress.onProgress(totalRead, totalBytes);
                }
            }
        } finally {
            FileUtils.closeQuietly(bos);
            try {
                // The file is closed separately, and any IOException from closing it is ignored.
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }
    
}
