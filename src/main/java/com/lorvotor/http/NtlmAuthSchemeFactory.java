/*
 * Gives the client a new NTLMScheme for each negotiation, driven by the jcifs-backed engine.
 */
package com.lorvotor.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public final class NtlmAuthSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(HttpParams params) {
        return  new NTLMScheme(new NtlmEngineImpl());
    }
}
