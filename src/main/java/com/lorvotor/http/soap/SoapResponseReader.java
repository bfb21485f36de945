package com.lorvotor.http.soap;

import com.lorvotor.http.ResponseHandler;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.InputStream;

/**
 * Reads the result of a SOAP call from a response body.
 */
public interface SoapResponseReader<T> extends ResponseHandler {

	T parse(InputStream stream) throws ServiceException;
}
