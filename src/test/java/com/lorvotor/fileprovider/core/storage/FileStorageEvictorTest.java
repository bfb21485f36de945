/*
 * Checks that FileStorageEvictor with ExpiryEvictionPolicy removes cached items last opened more
 * than a day ago. Items opened within the day stay, and so do files whose disk time is newer than
 * their last access.
 */
package com.lorvotor.fileprovider.core.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.shareplus.xmlparse.DbUtils;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The startup pass that evicts cached files nobody opened for a day.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageEvictorTest {

	private LocalCache cache;

	/**
	 * Stores a downloaded file, then overwrites its lastAccess column directly in
	 * FPFileStorageItems, because the store sets its own access time.
	 */
	private File cache(String id, String name, long lastAccess) throws Exception {
		File file = cache.storage.store(cache.download(name, name), new FileItem(id, "1", name, "text/plain")).getFile();
		ContentValues values = new ContentValues();
		values.put("lastAccess", DbUtils.formatDate(new Date(lastAccess)));
		cache.database.update("FPFileStorageItems", values, "fsItemId = ?", new String[] {id});
		return file;
	}

	@Test
	public void evictsFilesUnusedForADayUnlessEditedLocally() throws Exception {
		cache = new LocalCache();
		long now = System.currentTimeMillis();
		// 25 hours is past the one-day limit, and the 23-hour item below is within it.
		File old = cache("Smb_//nas/old.txt", "old.txt", now - 25 * 3600 * 1000L);
		cache("Smb_//nas/recent.txt", "recent.txt", now - 23 * 3600 * 1000L);
		File edited = cache("Smb_//nas/edited.txt", "edited.txt", now - 25 * 3600 * 1000L);
		// Moving the file's disk time to now, after its stored access time, marks it as edited, so
		// it is kept despite its age.
		edited.setLastModified(now / 1000 * 1000);

		new FileStorageEvictor(cache.storage, new ExpiryEvictionPolicy()).run();

		// Eviction removes the item's whole folder, not only the file, and removes its database
		// row.
		assertFalse(old.getParentFile().exists());
		assertNull(cache.storage.find("Smb_//nas/old.txt"));
		assertNotNull(cache.storage.find("Smb_//nas/recent.txt"));
		assertNotNull(cache.storage.find("Smb_//nas/edited.txt"));
	}
}
