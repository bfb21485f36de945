/*
 * Checks a login against a user-realm service with a GET and returns the parsed result as a
 * boolean. accept builds the URL from a stored preference or the default, runs a
 * WindowsAuthRequest from the RequestExecutor with a fresh ServiceCallContext, and returns what
 * the parser produced. Otherwise it throws the exception the handler stored.
 */
package com.lorvotor.shareplus.svclient.request2;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorvotor.http.SoapResponseHandler;
import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.RequestExecutor;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.StringPredicate;
import com.lorvotor.shareplus.svclient.parser.RealmInfoParser;
import com.lorvotor.utils.AppContextHolder;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpGet;

public final class RealmChecker implements StringPredicate
{
    private final HttpClientCache pool;
    private final RequestExecutor requestCreator;
    private final RealmInfoParser retryPolicy;
    private final ConnectivityCheck connectivity;

    public RealmChecker(HttpClientCache pool, RequestExecutor requestCreator, RealmInfoParser retryPolicy, ConnectivityCheck connectivity)
    {
        this.pool = pool;
        this.requestCreator = requestCreator;
        this.retryPolicy = retryPolicy;
        this.connectivity = connectivity;
    }

    @Override
    public boolean accept(String login)
    {
        // xml=1 asks for an XML reply, which the parser reads.
        // The "userRealmUrl" setting points the check at another realm service; Microsoft's by default.
        String realmUrl = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).getString("userRealmUrl", "https://login.microsoftonline.com/GetUserRealm.srf");
        String url = String.format("%s?login=%s&xml=1", realmUrl, Uri.encode(login));
        // The parser's result type fixes T, which is unboxed to boolean on return.
        return executeRequest(new HttpGet(url), retryPolicy);
    }

    @SneakyThrows
    private <T> T executeRequest(HttpGet get, XmlResponseParser<T> parser)
    {
        SoapResponseHandler handler = new SoapResponseHandler<T>(parser);
        // A new ServiceCallContext ties this request to no outside cancellation.
        WindowsAuthRequest request = requestCreator.execute(handler, get, new ServiceCallContext(), pool, connectivity);
        // The returned response is not used; the handler keeps the result or the error during
        // handleResponse.
        request.execute();

        if (handler.isSuccess())
        {
            return (T)handler.getResult();
        }

        // SneakyThrows rethrows the stored exception without a throws clause.
        throw handler.getException();
    }
}
