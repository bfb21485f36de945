/*
 * Checks that ContentNotifier, given a loaded cursor and its Uri, notifies the cursor's observers
 * only when that same Uri is reported as changed.
 */
package com.lorvotor.shareplus.api.impl;

import static org.junit.Assert.assertEquals;

import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorvotor.shareplus.api.CursorCallback;
import com.lorvotor.shareplus.provider.ProviderUris;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentNotifierTest {

	@Test
	public void changeOfUriReachesLoadedCursor() {
		CursorCallback notifier = new ContentNotifier(RuntimeEnvironment.getApplication().getContentResolver());
		Uri lists = ProviderUris.buildUri("lists");
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
		AtomicInteger changes = new AtomicInteger();
		// With no Handler, the observer's onChange runs on the notifying thread, so the count can
		// be read right after each call.
		cursor.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes.incrementAndGet();
			}
		});

		// Links the cursor to the lists Uri, so a change reported for another path such as sites
		// does not reach it.
		notifier.onCursorLoaded(cursor, lists);
		notifier.onUriChanged(ProviderUris.buildUri("sites"));
		assertEquals(0, changes.get());
		notifier.onUriChanged(lists);
		assertEquals(1, changes.get());
	}
}
