/*
 * Checked exception base pairing an ErrorType with an optional cause. Both constructors overwrite
 * the GENERIC_ERROR default with their argument, so a null code is stored as null.
 */
package com.lorvotor.shareplus.api;

public abstract class SPExceptionBase extends Exception {
    private ErrorType errorCode = ErrorType.GENERIC_ERROR;
    public SPExceptionBase(ErrorType errorCode) {
        this.errorCode = errorCode;
    }
    public SPExceptionBase(ErrorType errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public final ErrorType getErrorCode() {
        return errorCode;
    }
}
