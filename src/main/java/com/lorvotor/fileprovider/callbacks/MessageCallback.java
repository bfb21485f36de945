package com.lorvotor.fileprovider.callbacks;

/**
 * Callback for string message
 */
public interface MessageCallback {
    /**
     * Receives one message per call, with no return value or error path.
     */
    void onMessage(String message);
}
