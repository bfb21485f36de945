/*
 * Receives a single string result through onResult.
 */
package com.lorvotor.fileprovider.callbacks;

public interface StringResultCallback {
    void onResult(String result);
}
