/*
 * Checks how PathUtils splits an item path into the source id, the part of it after the underscore
 * and the remainder, and which paths count as a source's root.
 */
package com.lorvotor.fileprovider.core.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathUtilsTest {

	@Test
	public void pathSplitsIntoSourceNameAndRemainder() {
		PathUtils.PathParts parts = PathUtils.parsePath("Dropbox_work/docs/a.txt");
		assertEquals("Dropbox_work", parts.getSourceId());
		assertEquals("work", parts.getName());
		assertEquals("/docs/a.txt", parts.getPath());
		// A folder path gets a trailing slash, so "Dropbox_work/docs" becomes
		// "Dropbox_work/docs/".
		assertEquals("Dropbox_work/docs/", PathUtils.asFolderPath("Dropbox_work/docs"));
	}

	@Test
	public void onlySourceLevelIsRoot() {
		assertTrue(PathUtils.isRootPath("Dropbox_work"));
		// A trailing slash right after the source id still counts as the root.
		assertTrue(PathUtils.isRootPath("Dropbox_work/"));
		assertFalse(PathUtils.isRootPath("Dropbox_work/docs"));
	}
}
