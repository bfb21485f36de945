/*
 * Fixes by exact strings how PathUtils joins segments with escaping, splits them back, takes the
 * provider id and shortens a path to its parent.
 */
package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilsTest {

	@Test
	public void joinedSegmentsSplitBackWithEscapes() {
		// Joining escapes the segment: "/" becomes "~/" and "~" becomes "~~". splitPath undoes
		// this, and the provider id is the part of the first segment before "_".
		String path = PathUtils.joinPath(PathUtils.joinPath("Drive_src", "a/b"), "c~d");
		assertEquals("Drive_src/a~/b/c~~d", path);
		assertEquals("Drive", PathUtils.getProviderId(path));
		assertArrayEquals(new String[] {"src", "a/b", "c~d"}, PathUtils.splitPath(path));
		assertEquals("Smb_smb://h/share/", PathUtils.parentPath("Smb_smb://h/share/dir/", "dir"));
		assertEquals("Smb_smb://h/share/", PathUtils.parentPath("Smb_smb://h/share/f", "f"));
		assertEquals("x", PathUtils.joinPath("", "x"));
	}

	@Test
	public void everyUnescapedSlashSeparates() {
		assertArrayEquals(new String[] {"smb:", "", "host", "share", ""}, PathUtils.splitPath("Smb_smb://host/share/"));
		assertArrayEquals(new String[] {"", "a"}, PathUtils.splitPath("p_/a"));
	}
}
