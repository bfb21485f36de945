/*
 * Response handler that parses an HTTP 200 body with an XmlResponseParser. It keeps either the
 * parsed result or a ServiceException, and callers read isSuccess, getResult and getException
 * after onResponse.
 */
package com.lorvotor.http;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public final class SoapResponseHandler<T>
    implements ResponseHandler
{

    private final XmlResponseParser<T> parser;
    private T result;
    private ServiceException exception;

    public SoapResponseHandler(XmlResponseParser<T> parser) {
        this.parser = parser;
    }

    @Override
    public void onResponse(StatusLine statusLine,
                           Header[] allHeaders,
                           InputStream stream,
                           SourceCache cache,
                           long contentLength) {

        // Reset on every call, so a reused handler never reports an earlier response's outcome.
        result = null;
        exception = null;
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            try {
                result = parser.parse(stream);
            } catch (ServiceException ex) {
                exception = ex;
            }
        } else {
            // Any status other than 200, including other 2xx codes, becomes a generic error and
            // the body is not read.
            exception = ExceptionMapper.genericError();
        }
    }

    public ServiceException getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return exception == null;
    }
}
