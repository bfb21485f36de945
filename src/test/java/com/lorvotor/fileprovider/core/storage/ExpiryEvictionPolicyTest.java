package com.lorvotor.fileprovider.core.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class ExpiryEvictionPolicyTest {

	private static final long HOUR = 60 * 60 * 1000L;

	private static FileItem item(long accessedAgo, long recorded, long onDisk) {
		return new FileItem("id", "1", "a.docx", new Date(System.currentTimeMillis() - accessedAgo),
				new Date(recorded), new Date(onDisk), "application/msword");
	}

	@Test
	public void evictsOnlyUnchangedFilesUnusedForADay() {
		EvictionPolicy policy = new ExpiryEvictionPolicy();
		assertTrue(policy.shouldEvict(item(25 * HOUR, 1000, 1000)));
		assertFalse(policy.shouldEvict(item(23 * HOUR, 1000, 1000)));
		assertFalse(policy.shouldEvict(item(25 * HOUR, 1000, 2000)));
	}
}
