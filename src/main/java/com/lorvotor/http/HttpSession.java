/*
 * Hides the HTTP client behind one session: executing requests, managing its cookies, storing
 * named header values and shutting it down.
 */
package com.lorvotor.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;

public interface HttpSession {
    HttpResponse execute(HttpUriRequest request) throws HttpRequestException;

    void clearCookies();

    void setHeader(String key, String value);

    void addCookie2(Cookie cookie);

    boolean hasCookie(String cookieName);

    Cookie getCookie(String socialSite);

    void shutdown2();

	String getHeader(String headerName);
}
