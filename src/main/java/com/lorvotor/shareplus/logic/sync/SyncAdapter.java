/*
 * Runs one sync pass by starting the sync service and the file storage on two separate threads,
 * then blocking the sync thread until both finish; cancelling stops the sync service.
 */
package com.lorvotor.shareplus.logic.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.shareplus.api.ServiceLocator;

import java.util.concurrent.CountDownLatch;

class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
							  ContentProviderClient provider, SyncResult syncResult) {
		// The count of two matches the two worker threads; each counts down in finally, so a
		// thrown exception still releases the wait.
		final CountDownLatch latch = new CountDownLatch(2);
		Thread t1 = new Thread() {
			@Override
			public void run() {
				try {
					ServiceLocator.getSyncService().startSync();
				} finally  {
					latch.countDown();
				}
			}
		};
		
		Thread t2 = new Thread() {
			@Override
			public void run() {
				try {
					FileProviderRegistry.getInstance().getStorage().start();
				}
				finally {
					latch.countDown();
				}
			}
		};
		
		t1.start();
		t2.start();
		
		try {
			// If the wait is interrupted, it ends after logging and the method returns while the
			// threads may still be running.
			latch.await();
		} catch (InterruptedException e) {
			Log.e("SyncAdapter", e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void onSyncCanceled() {
		ServiceLocator.getSyncService().stopSync();
	}
}
