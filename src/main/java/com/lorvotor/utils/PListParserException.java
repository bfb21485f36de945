/*
 * SPException for PList parsing failures, always tagged GENERIC_ERROR and keeping the original
 * cause.
 */
package com.lorvotor.utils;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPException;

public class PListParserException extends SPException {
    public PListParserException(String message, Exception cause) {
        super(ErrorType.GENERIC_ERROR, message, cause);
    }
}
