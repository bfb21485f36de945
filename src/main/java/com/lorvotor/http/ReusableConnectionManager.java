/*
 * Pooled connection manager that checks whether a reusable connection has gone stale before
 * returning it to the pool. A stale connection is unmarked, so the base manager closes it instead
 * of keeping it.
 */
package com.lorvotor.http;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.BasicPooledConnAdapter;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class ReusableConnectionManager extends ThreadSafeClientConnManager {

	public ReusableConnectionManager(HttpParams params, SchemeRegistry schemeRegistry) {
		super(params, schemeRegistry);
	}

	@Override
	public final void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {

        // Same check as the base manager, done here because the adapter methods below need the
        // cast.
        if (!(conn instanceof BasicPooledConnAdapter)) {
            throw new IllegalArgumentException(
                    "Connection class mismatch, connection not obtained from this manager.");
        }
        BasicPooledConnAdapter adapter = (BasicPooledConnAdapter) conn;

        // an open connection that is kept for reuse is checked for staleness
        if (conn.isOpen() && adapter.isMarkedReusable()) {

            if (adapter.isStale()) {
                adapter.unmarkReusable();
                Log.d("igHttpClient", "Just avoided keeping a connection that is stale");
            } else {
                Log.e("igHttpClient", "Wasted some time performing a stale check on a connection");
            }

        }

        super.releaseConnection(conn, validDuration, timeUnit);
    }
}
