/*
 * Checks AsyncOperation's life cycle. runOperation does the work with the arguments and a
 * SyncMode; onStarted, onProgress, onSuccess and onFailure report on it; cancel reaches the work
 * through its SyncMode. The first test runs the work on the calling thread and records the
 * callbacks in events. The second runs the work on its own thread and uses two latches to cancel
 * it while it is in progress.
 */
package com.lorvotor.shareplus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncOperationTest {

	private final List<String> events = new ArrayList<>();
	/**
	 * A single instance, so onFailure can use assertSame to check that the thrown exception
	 * arrives unwrapped.
	 */
	private final DataManagerException failure = new DataManagerException(ErrorType.CONNECTION_ERROR, "offline");

	private final AsyncOperation<String, Integer, String> operation = new AsyncOperation<String, Integer, String>() {
		@Override
		protected String runOperation(SyncMode mode, String... args) throws DataManagerException {
			// An empty first argument is how the test makes the work fail.
			if (args[0].isEmpty()) {
				throw failure;
			}
			publishProgress(50);
			return args[0].toUpperCase();
		}

		@Override
		protected void onStarted() {
			events.add("started");
		}

		@Override
		protected void onProgress(Integer... progress) {
			events.add("progress " + progress[0]);
		}

		@Override
		protected void onSuccess(String result) {
			events.add("success " + result);
		}

		@Override
		protected void onFailure(DataManagerException ex) {
			assertSame(failure, ex);
			events.add("failure");
		}
	};

	@Test
	public void resultOrErrorReachesTheUiCallbacks() {
		operation.executeOn(Runnable::run, "docs");
		// Runs the tasks queued on the main looper, so the callbacks are recorded before the list
		// is compared.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("started", "progress 50", "success DOCS"), events);

		events.clear();
		// The same operation object runs a second time, and this time fails before any progress is
		// published.
		operation.executeOn(Runnable::run, "");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("started", "failure"), events);
	}

	@Test
	public void cancelStopsTheRunningWork() throws Exception {
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		AsyncOperation<Void, Void, Void> download = new AsyncOperation<Void, Void, Void>() {
			@Override
			protected Void runOperation(SyncMode mode, Void... args) {
				running.countDown();
				// Work that checks its SyncMode, as a transfer does between blocks.
				long end = System.currentTimeMillis() + 5000;
				// The loop ends on cancel or after 5 seconds, so a cancel that never arrives makes
				// the test fail instead of hang.
				while (!mode.isCancelled() && System.currentTimeMillis() < end) {
					Thread.onSpinWait();
				}
				if (mode.isCancelled()) {
					stopped.countDown();
				}
				return null;
			}
		};
		download.executeOn(command -> new Thread(command).start());
		// Waiting until the work has begun makes sure cancel arrives while it is running.
		assertTrue(running.await(5, TimeUnit.SECONDS));
		download.cancel();
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
	}
}
