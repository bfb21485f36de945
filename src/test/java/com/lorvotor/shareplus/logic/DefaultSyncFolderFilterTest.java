/*
 * Checks DefaultSyncFolderFilter against real entries made in a temporary folder: a site folder is
 * accepted, while the provider cache folder, a plain file and a path that does not exist are all
 * rejected.
 */
package com.lorvotor.shareplus.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultSyncFolderFilterTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void acceptsSiteFoldersButNotFilesOrTheProviderCache() throws IOException {
		SyncFolderFilter filter = new DefaultSyncFolderFilter();
		assertTrue(filter.accept(storage.newFolder("site_1")));
		assertFalse(filter.accept(storage.newFolder("file_providers_cache")));
		assertFalse(filter.accept(storage.newFile("site_1.metadata")));
		assertFalse(filter.accept(new File(storage.getRoot(), "missing")));
	}
}
