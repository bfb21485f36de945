/*
 * Checks AsyncLoader's caching: the first start loads and delivers through the main looper, a
 * restart redelivers the cached object without loading, a content change loads again and hands the
 * replaced result to onDeliver, and reset hands over the last one.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

	private final List<String> delivered = new ArrayList<>();
	private final List<String> released = new ArrayList<>();
	private int loads;

	private final AsyncLoader<String> loader = new AsyncLoader<String>(RuntimeEnvironment.getApplication()) {
		@Override
		public String loadData() {
			// new String makes each load a distinct object, so assertSame can tell a cached
			// delivery from a fresh load.
			return new String("result " + (++loads));
		}

		@Override
		protected void onDeliver(String data) {
			released.add(data);
		}
	};

	/**
	 * Robolectric runs main-looper work only when idled, so the loop idles it until count
	 * deliveries arrive or five seconds pass.
	 */
	private void awaitDeliveries(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (delivered.size() < count) {
			if (System.currentTimeMillis() > deadline) {
				fail("no delivery");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void cachesResultAndReleasesReplacedOnes() throws InterruptedException {
		loader.registerListener(0, (l, data) -> delivered.add(data));
		loader.startLoading();
		awaitDeliveries(1);
		assertEquals("result 1", delivered.get(0));

		loader.stopLoading();
		loader.startLoading();
		assertEquals(2, delivered.size());
		assertSame(delivered.get(0), delivered.get(1));
		assertEquals(1, loads);

		loader.onContentChanged();
		awaitDeliveries(3);
		assertEquals("result 2", delivered.get(2));
		assertEquals(List.of("result 1"), released);

		loader.reset();
		assertEquals(List.of("result 1", "result 2"), released);
	}
}
