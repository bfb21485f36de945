/*
 * Checks that the progress stream wrappers pass bytes through unchanged and report the running
 * count only after at least the threshold number of bytes since the last report.
 */
package com.lorvotor.fileprovider.core.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProgressStreamsTest {

	@Test
	public void readsReportOnceThresholdIsReached() throws IOException {
		byte[] data = new byte[2500];
		List<Long> reports = new ArrayList<>();
		// Total is 2500 and the threshold is 1000, read in 600-byte chunks.
		InputStream in = new ProgressInputStream(2500, 1000, new ByteArrayInputStream(data),
				(done, total) -> reports.add(done));
		byte[] buffer = new byte[600];
		while (in.read(buffer) != -1) {
		}
		in.close();
		// Counts run 600, 1200 (report), 1800, 2400 (report), 2500. The last 100 bytes stay below
		// the threshold, so 2500 is never reported.
		assertEquals(List.of(1200L, 2400L), reports);
	}

	@Test
	public void writesPassThroughAndReportProgress() throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		List<long[]> reports = new ArrayList<>();
		// Total is 5 and the threshold is 2. Writing bytes 2 and 3 reaches 2 and reports {2,5}.
		// The single byte reaches 3 with no report, and the last two bytes reach 5 and report
		// {5,5}.
		OutputStream out = new ProgressOutputStream(5, 2, target, (done, total) -> reports.add(new long[] {done, total}));
		out.write(new byte[] {1, 2, 3}, 1, 2);
		out.write(4);
		out.write(new byte[] {5, 6});
		assertArrayEquals(new byte[] {2, 3, 4, 5, 6}, target.toByteArray());
		assertEquals(2, reports.size());
		assertArrayEquals(new long[] {2, 5}, reports.get(0));
		assertArrayEquals(new long[] {5, 5}, reports.get(1));
	}
}
