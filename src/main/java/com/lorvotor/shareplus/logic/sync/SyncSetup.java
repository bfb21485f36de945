/*
 * Sets up account-based syncing once. setupSync registers the fixed account, turns on periodic
 * sync the first time, and requests an immediate sync when anything changed. Two preference flags
 * record progress, so later calls do little.
 */
package com.lorvotor.shareplus.logic.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lorvotor.shareplus.logic.sync.accounts.GenericAccountService;

public final class SyncSetup {

	private static final String AUTHORITY = "com.lorvotor.shareplus.sync_adapter";
	private static final String KEY_SETUP_COMPLETE = "setup_complete";
	private static final String KEY_SYNC_SETUP = "sync_adapter_setup";

	public static void setupSync(Context ctx) {
		boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_SETUP_COMPLETE, false);

		Account account = GenericAccountService.getAccount();
		AccountManager accountManager = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
		boolean accountAdded = accountManager.addAccountExplicitly(account, null, null);
		boolean periodicSyncEnabled = enableSyncOnce(ctx, account, KEY_SYNC_SETUP, AUTHORITY);
		// Example: on a fresh install all three conditions hold; on a later launch with the
		// account already present and both flags set, none hold and no sync is requested.
		if(accountAdded || !setupComplete || periodicSyncEnabled) {
			requestSync();
			PreferenceManager.getDefaultSharedPreferences(ctx)
					.edit()
					.putBoolean(KEY_SETUP_COMPLETE, true)
					.commit();
		}
	}

	private static boolean enableSyncOnce(Context ctx, Account account, String configuredKey, String authority) {
		// True only when the key was unset, so periodic sync is enabled once per flag; the flag is
		// written after enabling.
		boolean enabled = !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(configuredKey, false);
		if(enabled) {
			enablePeriodicSync(account, authority);
			PreferenceManager.getDefaultSharedPreferences(ctx)
					.edit()
					.putBoolean(configuredKey, true)
					.commit();
		}
		return enabled;
	}

	private static void enablePeriodicSync(Account account, String authority){
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setSyncAutomatically(account, authority, true);
		// The period is in seconds, so 300 means every five minutes, with empty extras.
		ContentResolver.addPeriodicSync(account, authority, new Bundle(), 300L);
	}

	private static void requestManualSync(String authority){
		Bundle b = new Bundle();
		// The manual and expedited flags ask the framework to run this sync now rather than wait
		// for its schedule.
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(GenericAccountService.getAccount(), authority, b);
	}

	public static void requestSync(){
		requestManualSync(AUTHORITY);
	}

}
