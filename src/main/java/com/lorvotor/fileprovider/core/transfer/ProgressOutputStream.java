/*
 * Wraps an OutputStream and counts bytes after each wrapped write returns, so a write that throws
 * is not counted. The listener is called once at least threshold bytes have built up since the
 * last call. It gets the cumulative count and the fixed total. Example: with threshold 4096,
 * writes of 3000 and 3000 give one callback at 6000 and pending resets to 0.
 */
package com.lorvotor.fileprovider.core.transfer;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    public static interface ProgressListener {
        void onProgress(long done, long total);
    }
    
    private OutputStream wrapped;
    private ProgressListener listener;
    private long totalWritten;
    private long pending;
    private long total;
    private long threshold;
    
    public ProgressOutputStream(long total, long threshold, OutputStream wrapped, ProgressListener listener) {
        this.wrapped = wrapped;
        this.listener = listener;
        this.totalWritten = 0;
        this.pending = 0;
        this.total = total;
        this.threshold = threshold;
    }
    
    @Override
    public final void write(byte[] buffer, int off, int len) throws IOException {
        wrapped.write(buffer, off, len);
        notifyProgress(len);
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        wrapped.write(buffer);
        // Counts the whole array, matching what write(byte[]) passes to the wrapped stream.
        notifyProgress(buffer.length);
    }

    @Override
    public final void write(int oneByte) throws IOException {
        wrapped.write(oneByte);
        notifyProgress(1);
    }

    @Override
    public void flush() throws IOException {
        // Neither flush nor close reports bytes still below the threshold.
        wrapped.flush();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }
    
    private void notifyProgress(int written) {
            totalWritten += written;
            pending += written;
            if(pending >= threshold) {
                pending = 0;
                listener.onProgress(totalWritten, total);
            }
    }
}
