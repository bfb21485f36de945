/*
 * Keep-alive policy for Apache HttpClient. It takes the timeout parameter from the response's
 * Keep-Alive header and converts it from seconds to milliseconds.
 */
package com.lorvotor.http;

import android.util.Log;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public final class KeepAliveStrategy implements ConnectionKeepAliveStrategy {
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        HeaderElementIterator it = new BasicHeaderElementIterator(
            response.headerIterator(HTTP.CONN_KEEP_ALIVE));
        while (it.hasNext()) {
            HeaderElement he = it.nextElement();
            String param = he.getName();
            String value = he.getValue();
            if (value != null && param.equalsIgnoreCase("timeout")) {
                try {
                    // Example: "Keep-Alive: timeout=5, max=100" gives 5000 ms. An unparsable value
                    // is logged, and the search continues with the next element.
                    return Long.parseLong(value) * 1000;
                } catch (NumberFormatException exception) {
                    Log.d("igHttpClient", "Unable to parse integer value from " + he);
                }
            }
        }
        // When no usable timeout is found, connections are kept alive for 90 seconds.
        return 90 * 1000;
    }
}
