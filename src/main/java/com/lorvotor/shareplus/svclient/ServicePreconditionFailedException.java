/*
 * ServiceException built from a message alone, always tagged GENERIC_ERROR, with both flags false.
 */
package com.lorvotor.shareplus.svclient;

import com.lorvotor.shareplus.api.ErrorType;

public class ServicePreconditionFailedException extends ServiceException {

    public ServicePreconditionFailedException(String message) {
        super(ErrorType.GENERIC_ERROR, message);
    }

}
