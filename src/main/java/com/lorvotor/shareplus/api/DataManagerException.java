/*
 * SPException subtype for the data layer whose constructors pass straight through; toLogString
 * renders the full stack trace through Android's Log helper.
 */
package com.lorvotor.shareplus.api;

import android.util.Log;

public class DataManagerException extends SPException {
    public DataManagerException(ErrorType errorCode, String message, Exception ex) {
        super(errorCode, message, ex);
    }
    public DataManagerException(ErrorType errorCode, String message) {
        super(errorCode, message);
    }
    public DataManagerException(SPException previous) {
        super(previous);
    }
    public final String toLogString() {
        return Log.getStackTraceString(this);
    }
}
