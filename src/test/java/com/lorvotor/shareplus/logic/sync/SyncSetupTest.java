/*
 * Checks that the first SyncSetup.setupSync call adds one account of the generic type, turns on
 * automatic sync with a 300-second periodic sync under AUTHORITY, and makes one sync request,
 * while a second call makes none.
 */
package com.lorvotor.shareplus.logic.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import com.lorvotor.shareplus.logic.sync.accounts.GenericAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {

	/**
	 * The authority every ContentResolver check below reads, so the test sees only the sync that
	 * setupSync set up under this name.
	 */
	private static final String AUTHORITY = "com.lorvotor.shareplus.sync_adapter";

	@Test
	public void firstSetupRegistersAccountAndPeriodicSyncThenRequestsNoMore() {
		Context context = RuntimeEnvironment.getApplication();
		Account account = GenericAccountService.getAccount();

		SyncSetup.setupSync(context);
		assertEquals(1, AccountManager.get(context).getAccountsByType(account.type).length);
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertEquals(300L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
		// ShadowContentResolver counts requestSync calls per account and authority, so a count
		// still at 1 after the second setupSync shows that call requested nothing.
		assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

		SyncSetup.setupSync(context);
		assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
	}
}
