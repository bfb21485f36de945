package com.lorvotor.http.soap;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;

/**
 * 404: no service at this address. Like any other unmapped status it is a REQUEST_FAILED error; the Location header is not kept.
 */
public class ServiceNotFoundException extends ServiceException {

	public ServiceNotFoundException(String message, String location) {
		super(ErrorType.REQUEST_FAILED, message);
	}
}
