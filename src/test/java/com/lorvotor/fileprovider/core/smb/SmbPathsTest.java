/*
 * Checks the conversions between Windows UNC paths and smb URLs, and the helpers that get a URL or
 * server name back from an item id.
 */
package com.lorvotor.fileprovider.core.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbPathsTest {

	@Test
	public void windowsPathsAndSmbUrlsConvertBothWays() {
		SmbPathConverter converter = new SmbPathConverterImpl();
		assertEquals("smb://server/share/dir", converter.toSmbUrl(" \\\\server\\share\\dir "));
		assertEquals("smb://server/share", converter.toSmbUrl("server/share"));
		assertEquals("\\\\server\\share\\dir", converter.toWindowsPath("server/share/dir"));
		assertEquals("smb://server/share/dir", converter.toWindowsPath("smb://server\\share\\dir"));
		// Blank input gives an empty string.
		assertEquals("", converter.toWindowsPath(" "));
	}

	@Test
	public void itemIdsYieldUrlAndServer() {
		// toCacheKey adds the item id prefix, and normalizePath takes it off again.
		String itemId = SmbUtils.toCacheKey("smb://server/share/doc.txt");
		assertEquals("smb://server/share/doc.txt", SmbUtils.normalizePath(itemId));
		assertEquals("server", SmbUtils.getServerName(itemId));
		assertFalse(SmbUtils.isServerMissing("Smb_smb://server/"));
		assertTrue(SmbUtils.isServerMissing("Smb_smb://"));
	}
}
