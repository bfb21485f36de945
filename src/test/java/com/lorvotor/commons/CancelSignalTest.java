/*
 * Checks CancelSignal's callback rules: a removed callback never runs, and a second cancel runs
 * nothing again. A callback added after cancellation runs at once.
 */
package com.lorvotor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CancelSignalTest {

	@Test
	public void cancelRunsEachCallbackOnceAndLateCallbacksAtOnce() {
		CancelSignal signal = new CancelSignal();
		List<String> calls = new ArrayList<>();
		signal.addCallback(() -> calls.add("first"));
		CancelCallback removed = () -> calls.add("removed");
		signal.addCallback(removed);
		signal.removeCallback(removed);

		signal.cancel();
		// The repeated cancel must not run "first" a second time.
		signal.cancel();
		assertTrue(signal.isCancelled());
		assertEquals(List.of("first"), calls);

		// Added after cancellation, this callback runs inside addCallback itself.
		signal.addCallback(() -> calls.add("late"));
		assertEquals(List.of("first", "late"), calls);
	}
}
