/*
 * Runs as a background thread that cleans a connection pool until shutdown is called. Every 5 s it
 * closes expired connections and any idle for more than 300 s.
 */
package com.lorvotor.http;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

public final class IdleConnectionMonitor extends Thread {

	private final ClientConnectionManager connectionManager;
	/**
	 * Volatile because shutdown writes it from another thread.
	 */
	private volatile boolean stopRequested;

	public IdleConnectionMonitor(final ClientConnectionManager connectionManager) {
		super();
		super.setName("idle-conn-monitor" + connectionManager);
		this.connectionManager = connectionManager;
	}

	@Override
	public void run() {
		try {
			// After shutdown's notifyAll, wait returns early and one more cleanup runs before the
			// loop sees the flag and exits.
			while (!stopRequested) {
				synchronized (this) {
					wait(5000);
					// Close expired connections
					connectionManager.closeExpiredConnections();
					// Close connections
					// that have been idle longer than 300 sec
					connectionManager.closeIdleConnections(300, TimeUnit.SECONDS);
				}
			}
		} catch (final InterruptedException ex) {
			Log.d("igHttpClient", "Idle connection monitor thread interrupted");
		}
	}

	/**
	 * Setting the flag and calling notifyAll under the same lock as the wait wakes the thread at
	 * once instead of after up to 5 s.
	 */
	public void shutdown() {
		synchronized (this) {
			stopRequested = true;
			notifyAll();
		}
	}
}
