/*
 * Service that hands the system the binder of one sync adapter, shared by every instance of the
 * service in the process.
 */
package com.lorvotor.shareplus.logic.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public final class SyncService extends Service {
	private static final Object LOCK = new Object();
	private static SyncAdapter syncAdapter = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("SyncService", "Service created");
		// The adapter field is static, so the lock makes sure it is created only once, even if
		// onCreate runs concurrently.
		synchronized(LOCK) {
			if(syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("SyncService", "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
