/*
 * Runs one HTTP request against a site, with a connectivity check, cancellation, a pooled client
 * and at most one authentication retry; subclasses supply handleResponse to read or reject the
 * reply. execute checks connectivity, gets an authenticator from the factory and registers a
 * cancel callback that aborts the request. It then borrows a client from the pool and returns it
 * however the call ends. Within that, the client is authenticated if needed and the request is
 * sent; if the authenticator rejects the response and no authentication ran just before, it
 * reauthenticates and sends once more. Each response entity is consumed right after
 * handleResponse, so subclasses must read the body inside that call.
 */
package com.lorvotor.shareplus.svclient.request2;

import android.util.Log;

import com.lorvotor.commons.CancelCallback;
import com.lorvotor.http.ConfigurationException;
import com.lorvotor.http.HttpRequestException;
import com.lorvotor.http.HttpSession;
import com.lorvotor.http.ProgressListener;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class BaseRequest
{
    /**
     * settings and authenticatorFactory stay null under the protected constructor until
     * setSettings and setAuthenticatorFactory are called, and execute needs both.
     */
    private SiteSettings settings;
    private WebAuthListener authenticator;
    /**
     * The same request object is sent again on the retry and is what the cancel callback aborts.
     */
    private HttpRequestBase request;
    private ServiceCallContext cancelRegistry;

    private AuthenticatorFactory authenticatorFactory;
    private HttpClientCache connectionPool;
    private ConnectivityCheck connectivity;

    public BaseRequest(HttpRequestBase request, SiteSettings settings, ServiceCallContext cancelRegistry, AuthenticatorFactory authenticatorFactory,
                       HttpClientCache connectionPool, ConnectivityCheck connectivity)
    {
        this.request = request;
        this.settings = settings;
        this.cancelRegistry = cancelRegistry;
        this.authenticatorFactory = authenticatorFactory;
        this.connectionPool = connectionPool;
        this.connectivity = connectivity;
    }

    protected final void setSettings(SiteSettings settings)
    {
        this.settings = settings;
    }

    protected final void setAuthenticatorFactory(AuthenticatorFactory authenticatorFactory)
    {
        this.authenticatorFactory = authenticatorFactory;
    }

    /**
     * SneakyThrows lets ServiceException escape although no throws clause is declared, so callers
     * must still expect it.
     */
    @SneakyThrows
    public final HttpResponse execute()
    {
        // Fails with CONNECTION_ERROR before any authenticator or pooled client is touched.
        if (!connectivity.isConnected())
        {
            throw new ServiceException(ErrorType.CONNECTION_ERROR, ResourceStrings.getString2(R.string.no_data_connection));
        }
        else
        {
            // Chosen on each execute, so changed settings take effect on the next call.
            this.authenticator = authenticatorFactory.createAuthenticator(settings);

            CancelCallback cancelCallback = null;

            if (cancelRegistry != null)
            {
                cancelCallback = new CancelCallback()
                {
                    @Override
                    public void onCancel()
                    {
                        // abort runs on its own thread, so onCancel returns without waiting for
                        // the connection to shut down.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                request.abort();
                            }
                        }).start();
                    }
                };

                cancelRegistry.addCallback(cancelCallback);
            }

            try
            {
                return executeConnected();
            }
            finally
            {
                // Unregistering keeps a later cancel of the shared context from aborting this
                // finished request.
                if (cancelCallback != null)
                {
                    cancelRegistry.removeCallback(cancelCallback);
                }
            }
        }
    }

    private HttpResponse executeConnected() throws ServiceException
    {
        // If this throws, the try below is never entered, so nothing is returned to the pool.
        HttpSession httpClient = acquireConnection(settings);

        try
        {
            return executeChecked(httpClient);
        }
        finally
        {
            // Runs on success, on exceptions and after the retry alike.
            connectionPool.returnClient(httpClient);
        }
    }

    private HttpResponse executeChecked(HttpSession httpClient) throws ServiceException
    {
        // True when authentication ran just now; a rejected reply is then not retried, because the
        // credentials were only just refreshed.
        boolean reauth = authenticate(httpClient);

        HttpResponse response = sendRequest(httpClient);

        boolean needReauth;

        try
        {
            // Retry once when the response was rejected and no authentication was done just before.
            needReauth = !authenticator.isAcceptedResponse(response) && !reauth;

            // Example: isAuthorized true and reply rejected gives reauth false and needReauth
            // true, so handleResponse is skipped, the reply is consumed and a second send follows;
            // if reauth was true, handleResponse sees the rejected reply instead.
            if (!needReauth)
            {
                handleResponse(response);
            }
        }
        finally
        {
            // Consumed even when handleResponse throws, so the connection is released before the
            // client goes back to the pool.
            consumeEntity(response);
        }

        if (needReauth)
        {
            reauthenticate(httpClient);

            // executeAndHandle does not check acceptance again, so each execute sends the request
            // at most twice.
            response = executeAndHandle(httpClient);
        }

        return response;
    }

    private HttpResponse executeAndHandle(HttpSession httpClient) throws ServiceException
    {
        HttpResponse response = sendRequest(httpClient);

        try
        {
            handleResponse(response);
        }
        finally
        {
            consumeEntity(response);
        }

        return response;
    }

    private boolean authenticate(HttpSession httpClient) throws ServiceException
    {
        boolean needReauth = false;

        if (!authenticator.isAuthorized(settings, httpClient))
        {
            reauthenticate(httpClient);
            needReauth = true;
        }

        return needReauth;
    }

    private HttpResponse sendRequest(HttpSession httpClient) throws ServiceException
    {
        try
        {
            return httpClient.execute(request);
        }
        catch (HttpRequestException e)
        {
            throw ExceptionMapper.fromHttpRequest(e);
        }
    }

    /**
     * Draining errors are only logged, so they never replace the result or an exception thrown by
     * handleResponse.
     */
    private void consumeEntity(HttpResponse response)
    {
        if (response != null)
        {
            HttpEntity entity = response.getEntity();

            if (entity != null)
            {
                try
                {
                    entity.consumeContent();
                }
                catch (Exception e)
                {
                    String msg = e.toString();

                    Log.e("igHttpClient", "Catched exception while consuming response entity: " + msg, e);
                }
            }
        }
    }

    private void reauthenticate(HttpSession httpClient) throws ServiceException
    {
        CancelCallback cancelCallback = null;

        // While handleAuthFailure runs, a cancel of the call context calls onAuthDone on the
        // authenticator; the callback is removed afterwards in either outcome.
        if (cancelRegistry != null)
        {
            cancelCallback = new CancelCallback()
            {
                @Override
                public void onCancel()
                {
                    authenticator.onAuthDone();
                }
            };

            cancelRegistry.addCallback(cancelCallback);
        }

        try
        {
            authenticator.handleAuthFailure(settings, httpClient);
        }
        finally
        {
            if (cancelCallback != null)
            {
                cancelRegistry.removeCallback(cancelCallback);
            }
        }
    }

    protected abstract void handleResponse(HttpResponse response) throws ServiceException;

    private HttpSession acquireConnection(SiteSettings settings) throws ServiceException
    {
        try
        {
            return connectionPool.getClient(settings);
        }
        catch (ConfigurationException e)
        {
            throw ExceptionMapper.fromConfiguration(e);
        }
    }

    /**
     * Leaves settings and authenticatorFactory null; subclasses using it must set both before
     * execute, as WindowsAuthRequest does in its constructor.
     */
    protected BaseRequest(HttpRequestBase request, ServiceCallContext cancelRegistry, HttpClientCache connectionPool, ConnectivityCheck connectivity)
    {
        this.request = request;
        this.cancelRegistry = cancelRegistry;
        this.connectionPool = connectionPool;
        this.connectivity = connectivity;
    }

    public final HttpRequestBase getRequest()
    {
        return request;
    }

    /**
     * Returns the call context's session typed as ProgressListener; needs a non-null
     * cancelRegistry.
     */
    public final ProgressListener getHttpClient()
    {
        return cancelRegistry.getSession();
    }

    protected final SiteSettings getSettings()
    {
        return settings;
    }

    protected final ServiceCallContext getCancelRegistry()
    {
        return cancelRegistry;
    }
}
