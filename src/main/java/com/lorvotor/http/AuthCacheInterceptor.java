/*
 * Keeps the first Basic authentication state a client negotiates and puts it into the context of
 * every later request. Each of the two caches handles one context attribute, one for the target
 * server and one for the proxy. The response side captures state and the request side restores it,
 * so credentials can be sent again without a new challenge.
 */
package com.lorvotor.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public final class AuthCacheInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

	private AuthStateCache targetAuthCache = new AuthStateCache("http.auth.target-scope");
    private AuthStateCache proxyAuthCache = new AuthStateCache("http.auth.proxy-scope");
	
	public void process(HttpResponse response, HttpContext context) {
		targetAuthCache.captureAuthState(response, context);
		proxyAuthCache.captureAuthState(response, context);
        
	}
	
	public void process(HttpRequest request, HttpContext context) {
		targetAuthCache.saveAuthState(request, context);
		proxyAuthCache.saveAuthState(request, context);		
        }

	/**
	 * Caches one AuthState for one context attribute; one interceptor instance serves every
	 * request of the client, hence the volatile field.
	 */
	private static final class AuthStateCache {
		private String scopeAttribute;
		private volatile AuthState authState;
		
		public AuthStateCache(String scopeAttribute) {
			this.scopeAttribute = scopeAttribute;
		}
		
		/**
		 * Does nothing until captureAuthState has stored a state, and overwrites whatever the
		 * context already holds.
		 */
		public void saveAuthState(HttpRequest request, HttpContext context) {
			if (authState != null) {
				context.setAttribute(scopeAttribute, authState);
			}			
		}
		
		/**
		 * Stores only the first state found, and only when its scheme is BasicScheme; for example
		 * an NTLM state is never cached, so NTLM runs its handshake each time.
		 */
		public void captureAuthState(HttpResponse response, HttpContext context) {
			if (authState == null)	{
				AuthState tmpState = (AuthState) context.getAttribute(scopeAttribute);
				if (tmpState != null)
				{
					if (tmpState.getAuthScheme() instanceof BasicScheme)
						authState = tmpState;
				}
			}
		}
	}
}
