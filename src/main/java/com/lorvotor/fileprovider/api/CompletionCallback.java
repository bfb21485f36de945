package com.lorvotor.fileprovider.api;

/**
 * Signals completion to the calling code.
 */
public interface CompletionCallback {
    /**
     * Takes no arguments, so success and failure are not told apart here.
     */
    void complete();
}
