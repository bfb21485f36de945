package com.lorvotor.http.soap;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;

/**
 * 301: the service has moved for good (ShareDataManager then tries https). Like any other unmapped status it is a REQUEST_FAILED error; the Location header is not kept.
 */
public class ServiceMovedException extends ServiceException {

	public ServiceMovedException(String message, String location) {
		super(ErrorType.REQUEST_FAILED, message);
	}
}
