/*
 * Performs a forms login over SOAP. It takes the account's user name and decoded password, posts a
 * LoginRequest to the site, and parses the reply with AuthenticationParser. On success it stores
 * the returned name in the session header that CookieAuthenticator reads as its cookie name. The
 * HTTP request is registered with the base class and the parse context is kept in a field, so a
 * cancel from another thread can abort either stage.
 */
package com.lorvotor.shareplus.webauth;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.HttpRequestException;
import com.lorvotor.http.HttpSession;
import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.parser.AuthenticationParser;
import com.lorvotor.shareplus.svclient.request.LoginRequest;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.shareplus.ui.model.ItemInfo;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.shareplus.xmlparse.SoapRequests;
import com.lorvotor.http.soap.SoapResponseHandler;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public final class FormsAuthenticator
        extends AuthRequest {

    // Volatile so that onCancel() sees the context created in execute()
    private volatile ServiceCallContext session;

    public FormsAuthenticator(ReferenceCodec encryptor, SiteSettings siteSettings) {
        super(encryptor, siteSettings);
    }

    @Override
    public void execute(final HttpSession siteClient) throws ServiceException {
        SiteSettings site = getEndpoint();
        final URI site_uri = site.getSiteUri();
        ItemFields endpoint = site.getAccount();
        final String userName = endpoint.getKind();
        ReferenceCodec encryptor = getEncryptor();
        final String password = encryptor.decode(endpoint.getAuthor());

        // StringUtils.isEmpty is true for null or empty text, so a missing user name or password
        // fails with ACCESS_FORBIDDEN before any network call.
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
            ServiceException error = new ServiceException(ErrorType.ACCESS_FORBIDDEN,
                    "", true, true, site);
            ExceptionLogger.logError("FormsBasedAuthenticator", error);
            throw error;
        }

        // prepare the login request
        final HttpPost request = SoapRequests.buildSoapPost(site_uri, new LoginRequest(userName, password));
        // Registering the request before execute lets cancel abort the post while it is in flight.
        setRequest(request);

        // execute the login
        HttpResponse response;
        try {
            response = siteClient.execute(request);
        } catch (HttpRequestException e) {
            ExceptionLogger.logError("FormsBasedAuthenticator", e);
            // Transport failures are logged, then rethrown as a ServiceException through
            // ExceptionMapper.
            throw ExceptionMapper.fromHttpRequest(e);
        }

        // handle the login response
        SoapResponseHandler<ItemInfo> responseHandler;
        AuthenticationParser parser = new AuthenticationParser();
        // Each call creates a new context. onCancel cancels this one, so a cancel arriving before
        // this point only aborts the HTTP request.
        session = new ServiceCallContext();
        responseHandler = new SoapResponseHandler<ItemInfo>(parser, site, session);
        try {
            HttpUtils.handleResponse(response, responseHandler);
        } catch (IOException e) {
            ExceptionLogger.logError("FormsBasedAuthenticator", e);
            throw ExceptionMapper.fromIOException(e);
        } finally {
            // The entity is consumed whether parsing succeeds or throws.
            consumeResponse(response);
        }

        // process the result
        if (responseHandler.isSuccess()) {
            ItemInfo result = responseHandler.getResult();
            siteClient.setHeader("COOKIE_SESSION_ATTRIBUTE_KEY", result.getName());
        } else {
            // A failed parse throws the error the handler recorded and leaves the session header
            // unchanged.
            throw responseHandler.getError();
        }
    }

    @Override
    protected void onCancel() {
        if (session != null) {
            session.cancel();
        }
    }
}
