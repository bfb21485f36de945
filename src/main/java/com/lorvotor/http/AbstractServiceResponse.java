/*
 * Holds the outcome of one service call as either a result value or a ServiceException, for
 * subclasses that handle responses. Subclasses record values through the protected setters, and
 * handleStatus turns a non-success HTTP status plus its headers into the matching exception type.
 * isSuccess only checks that no error was recorded, so a call with no error and a null result
 * still counts as success. reset clears both fields so one instance can be reused for another
 * call.
 */
package com.lorvotor.http;

import com.lorvotor.http.soap.ServiceMovedException;
import com.lorvotor.http.soap.ServiceNotFoundException;
import com.lorvotor.http.soap.ServiceTemporarilyMovedException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.request2.ErrorFactory;
import com.lorvotor.utils.ResourceStrings;

import java.util.Map;

import org.apache.http.StatusLine;

public abstract class AbstractServiceResponse<T> implements ResponseHandler {

	/**
	 * Set by handleStatus or setError; a null value is what makes isSuccess return true.
	 */
	private ServiceException error;
	private T result;

	private final SiteSettings requestContext;
	private final ServiceCallContext serviceClient;

	public AbstractServiceResponse(SiteSettings requestContext,
								   ServiceCallContext serviceClient) {
		this.requestContext = requestContext;
		this.serviceClient = serviceClient;
	}

	public final ServiceException getError() {
		return error;
	}

	protected final void setError(ServiceException error) {
		this.error = error;
	}

	public final T getResult() {
		return result;
	}

	protected final void setResult(T result) {
		this.result = result;
	}

	public final boolean isSuccess() {
		return error == null;
	}

	/**
	 * Builds the message from the status line first so every branch shares it. The 301 and 404
	 * branches both pass the Location header, which may be null. For 302, ErrorFactory decides
	 * whether the redirect means a login is needed: if so the error is UNAUTHORIZED, otherwise it
	 * is a temporary move to Location. Any other status goes to
	 * ErrorFactory.createServiceException.
	 */
	protected final void handleStatus(StatusLine statusLine, Map<String, String> headers) {
        final String customErrorMessage = ResourceStrings.getHttpErrorMessage(statusLine);
        final int status = statusLine.getStatusCode();
		if (status == 301 || status == 302 || status == 404) {
			String location = headers.get("Location");

			if (status == 301)
				this.error = new ServiceMovedException(customErrorMessage, location);
			else if (status == 302) {
				if (ErrorFactory.isAuthRequired(statusLine.getStatusCode(), headers, requestContext, serviceClient))
					this.error = new ServiceException(ErrorType.UNAUTHORIZED, customErrorMessage, false, true ,  requestContext);
				else
					this.error = new ServiceTemporarilyMovedException(customErrorMessage, location);
			} else
				this.error = new ServiceNotFoundException(customErrorMessage, location);
		} else
			this.error =  ErrorFactory.createServiceException(statusLine, headers, requestContext, serviceClient);
	}

	/**
	 * Clears result and error together, so isSuccess is true again until a new error is set.
	 */
	protected final void reset() {
		this.result = null;
		this.error = null;
	}
}
