/*
 * Cookie helpers for Apache HttpClient. parseCookies splits a Cookie request header into
 * BasicClientCookie objects. Other helpers build a Set-Cookie value that expires a cookie and test
 * whether a header names a given cookie. hasCookieNamed reuses parseCookies, so both follow the
 * same splitting rules.
 */
package com.lorvotor.http;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieUtils {

    public static List<BasicClientCookie> parseCookies(String cookieHeader) {
        List<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>();
        if (!StringUtils.isEmpty(cookieHeader)) {
            // Splits on every ';' and every space, so a value containing a space is cut there.
            // Example: "a=1; b=x=y" gives the tokens "a=1" and "b=x=y". These become a=1 and b
            // with value "x=y", because only the first '=' splits.
            StringTokenizer st = new StringTokenizer(cookieHeader, "; ");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int idx = token.indexOf('=');
                // Tokens without '=' are skipped. A token like "c=" still yields a cookie with an
                // empty value. An empty or null header gives an empty list.
                if (idx != -1) {
                    String name = token.substring(0, idx);
                    String value = token.substring(idx + 1, token.length());
                    BasicClientCookie cookie = new BasicClientCookie(name, value);
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }

    /**
     * Returns a Set-Cookie header that will expire the cookie with the specified name and path.
     */
    public static String expireCookieHeader(String key, String path) {
        return key + "=; " +
                     "expires=Sat, 01-Jan-2000 00:00:00 GMT; " +
                     "path=" + path + ";";
    }

    public static boolean hasCookieNamed(String cookieHeader, final String name) {
        return CollectionUtils.containsMatch(parseCookies(cookieHeader),
                                             new Predicate<BasicClientCookie>()
                                             {

                                                 @Override
                                                 public boolean matches(BasicClientCookie item) {
                                                     // The name match ignores case, unlike the lookups in
                                                     // SyncCookieStore.
                                                     return item.getName()
                                                                .equalsIgnoreCase(name);
                                                 }
                                             });
    }
}
