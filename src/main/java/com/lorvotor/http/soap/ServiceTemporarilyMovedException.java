package com.lorvotor.http.soap;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;

/**
 * 302: the service answers elsewhere for now. Like any other unmapped status it is a REQUEST_FAILED error; the Location header is not kept.
 */
public class ServiceTemporarilyMovedException extends ServiceException {

	public ServiceTemporarilyMovedException(String message, String location) {
		super(ErrorType.REQUEST_FAILED, message);
	}
}
