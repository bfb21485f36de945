package com.lorvotor.shareplus.logic;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPException;

/**
 * Exception for errors related to the synchronization of files with the
 * external storage.
 */
public class SyncFileException extends SPException {

    /**
     * Initializes a new instance of the SyncFileException class.
     * @param message {@link String} the detailed message.
     */
    public SyncFileException(String message) {
        // Always reported as GENERIC_ERROR; callers can tell cases apart only by the message.
        super(ErrorType.GENERIC_ERROR, message);
    }
}
