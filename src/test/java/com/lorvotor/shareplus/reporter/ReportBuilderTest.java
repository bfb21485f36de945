/*
 * Builds a crash report from an IOException that has a cause. It checks that the device and app
 * fields come before a stack trace that runs through the cause, and that the report ends in a
 * newline. BoundedLinkedList is checked to keep only its newest entries up to its bound, even when
 * one batch is larger than the bound.
 */
package com.lorvotor.shareplus.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportBuilderTest {

	@Test
	public void reportHoldsDeviceInfoThenTheWholeCauseChain() {
		Context context = RuntimeEnvironment.getApplication();
		List<ReportField> fields = ReportConfiguration.getFields();
		// LOGCAT is taken out of the field list, and that same trimmed list goes to both the info
		// collector and the builder.
		fields.remove(ReportField.LOGCAT);
		ReportBuilder builder = new ReportBuilder(context, new ReportInfoCollector(context, fields),
				new LogCatCollector(context, new String[0], null), new StackTraceCollector(), fields);

		String report = builder.buildReport(new IOException("upload failed", new IllegalStateException("disk full")));

		for (String part : new String[] {"ANDROID_VERSION=", "APP_VERSION_CODE=", "APP_VERSION_NAME=",
				"USER_CRASH_DATE=", "BRAND=", "PHONE_MODEL="}) {
			assertTrue(part, report.contains(part));
		}
		// The trace opens with the outer exception after PHONE_MODEL, and the cause's line comes
		// later still.
		int trace = report.indexOf("STACK_TRACE=java.io.IOException: upload failed");
		assertTrue(trace > report.indexOf("PHONE_MODEL="));
		assertTrue(report.indexOf("java.lang.IllegalStateException: disk full") > trace);
		assertTrue(report.endsWith("\n"));
	}

	@Test
	public void boundedListDropsOldestEntries() {
		BoundedLinkedList<String> lines = new BoundedLinkedList<>(3);
		lines.add("a\n");
		lines.add("b\n");
		lines.addAll(List.of("c\n", "d\n"));
		lines.addLast("e\n");
		// With a bound of 3, adding a to e keeps c, d and e; toString joins the entries with no
		// separator, so only each entry's own newline shows.
		assertEquals("c\nd\ne\n", lines.toString());
		// addFirst is refused, so entries enter only at the tail.
		assertThrows(UnsupportedOperationException.class, () -> lines.addFirst("z"));
	}

	@Test
	public void boundedListKeepsTheNewestOfABatchLongerThanItsBound() {
		BoundedLinkedList<String> lines = new BoundedLinkedList<>(2);
		lines.addAll(List.of("a\n", "b\n", "c\n"));
		// Three entries added at once into a bound of two keep the last two, b and c.
		assertEquals("b\nc\n", lines.toString());
	}
}
