/*
 * Wraps an InputStream, counts bytes read, and calls the listener once at least threshold bytes
 * have built up since the last call. The listener always gets the cumulative count and the fixed
 * total. End of stream (-1) adds nothing. Example: with threshold 1000, reads of 600 and 600 give
 * one callback at 1200, and pending restarts at 0, so the extra 200 is not carried over. A tail
 * below threshold is never reported.
 */
package com.lorvotor.fileprovider.core.transfer;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    
    public static interface ProgressListener {
        void onProgress(long done, long total);
    }
    
    private InputStream wrapped;
    private ProgressListener listener;
    private long totalRead;
    private long pending;
    private long total;
    private long threshold;
    
    public ProgressInputStream(long total, long threshold, InputStream wrapped, ProgressListener listener) {
        this.wrapped = wrapped;
        this.listener = listener;
        this.totalRead = 0;
        this.pending = 0;
        this.total = total;
        this.threshold = threshold;
    }
    
    @Override
    public final int read(byte[] buffer, int off, int len) throws IOException {
        int read = wrapped.read(buffer, off, len);
        notifyProgress(read);
        return read;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        int read = wrapped.read(buffer);
        notifyProgress(read);
        return read;
    }

    @Override
    public final int read() throws IOException {
        int read = wrapped.read();
        // A single byte was read unless the end was reached.
        notifyProgress(read == -1 ? -1 : 1);
        return read;
    }

    @Override
    public void close() throws IOException {
        // Closing delegates without a final progress call.
        wrapped.close();
    }
    
    private void notifyProgress(int read) {
        if(read != -1) {
            totalRead += read;
            pending += read;
            if(pending >= threshold) {
                pending = 0;
                listener.onProgress(totalRead, total);
            }
        }
    }
}
