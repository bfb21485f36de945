/*
 * Cookie store whose overridden and added lookups are synchronized on the store. getCookies
 * returns a new ArrayList copied under the lock, so callers can iterate it without holding the
 * lock. hasCookie and getCookie match names exactly and case-sensitively, and return on the first
 * match.
 */
package com.lorvotor.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Class responsible for synchronizing cookie store operations.
 */
public final class SyncCookieStore
    extends BasicCookieStore
{

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<Cookie>(super.getCookies());
    }

    public synchronized boolean hasCookie(String name) {
        List<Cookie> cookies = getCookies();
        Boolean has = false;
        for (Cookie cookie : cookies) {
            if (cookie.getName()
                      .equals(name)) {
                has = true;
                break;
            }
        }
        return has;
    }

    public synchronized Cookie getCookie(String name) {
        List<Cookie> cookies = getCookies();
        Cookie cookie = null;
        for (Cookie storedCookie : cookies) {
            if (storedCookie.getName()
                            .equals(name)) {
                cookie = storedCookie;
                break;
            }
        }
        // Null when no stored cookie has that name.
        return cookie;
    }
}
