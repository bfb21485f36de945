/*
 * A general FP failure with factory methods for three common cases. It is not final:
 * FPDownloadItemErrorException and FPReplacementException extend it.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public class FPGenericException extends FPException {

    public FPGenericException(String message, Throwable cause) {
        super(message, cause);
    }

    public FPGenericException(String message) {
        // Delegates with a null cause, so getCause returns null.
        this(message, null);
    }

    public static FPGenericException cancelled() {
        // A fixed English text, while the other two factories read localized string resources.
        return new FPGenericException("The operation was cancelled");
    }

    public static FPGenericException fromThrowable(Throwable cause) {
        return new FPGenericException(ResourceStrings.getString2(R.string.fp_generic_error), cause);
    }

    public static FPGenericException unexpected() {
        return new FPGenericException(ResourceStrings.getString2(R.string.fp_unexpected_error));
    }
}
