package com.lorvotor.fileprovider.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.FileItem;
import com.lorvotor.fileprovider.core.storage.PendingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of uploading an edited cached file (the job itself, from the sync adapter, runs against
 * Samba in SmbJobsTest): the cache reports the edit to the update queue, and the sync run (what
 * SyncManager.start runs) uploads it through the SourceUploadRouter.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadSyncTaskTest {

	private static final String ID = "Smb_//nas/docs/a.docx";

	private LocalCache cache;
	private SourceUploadRouter uploaders;
	private FileUploadSyncTask run;
	private File cached;
	private final List<String> seen = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();

	@Before
	public void wire() throws Exception {
		cache = new LocalCache();
		cache.queue.addListener((item, dispatch) -> seen.add(item.getState() + (dispatch ? "" : " (quiet)")));
		uploaders = new SourceUploadRouter();
		run = new FileUploadSyncTask(() -> seen.add("run finished"), cache.queue, uploaders, new DefaultProgressFactory(), new DefaultUploadTaskFactory());
		cached = cache.storage.store(cache.download("a.docx", "first"), new FileItem(ID, "1", "a.docx", "application/msword")).getFile();
	}

	/** The provider's upload, kept minimal: it records what it got, then does what the test asks. */
	private void uploader(ItemUploader then) {
		uploaders.register("Smb", (itemId, file, version, progress) -> {
			uploads.add(LocalCache.read(file) + " over " + version);
			return then.uploadFile(itemId, file, version, progress);
		});
	}

	private PendingItem pending() {
		return cache.updates.findByItemId(ID);
	}

	@Test
	public void putsItBackQuietlyWhenOffline() throws Exception {
		uploader((itemId, file, version, progress) -> {
			throw new FPConnectivityException("offline", null);
		});
		cache.edit(cached, "edited");
		run.run();

		// Each run tries an item once, and the quiet report does not ask for another run.
		assertEquals(1, uploads.size());
		assertEquals(Arrays.asList("Pending", "Processing", "Pending (quiet)", "run finished"), seen);
	}

	@Test
	public void endsTheRunWhenAnUploadFailsUnexpectedly() throws Exception {
		uploader((itemId, file, version, progress) -> {
			throw new IllegalStateException("provider failure");
		});
		cache.edit(cached, "edited");
		assertThrows(IllegalStateException.class, run::run);

		// The run still reports its end, so SyncManager lets the next run start.
		assertEquals("run finished", seen.get(seen.size() - 1));
	}

	@Test
	public void cancelsTheRunningUploadFromTheTransfersScreen() throws Exception {
		uploader((itemId, file, version, progress) -> {
			// SyncManager.cancelUpload while the upload runs.
			assertTrue(run.cancelSource(ID));
			if (progress.getSignal().isCancelled()) {
				throw new FPItemUploadCancelledException();
			}
			return "2";
		});
		cache.edit(cached, "edited");
		assertFalse(run.cancelSource(ID));
		run.run();

		assertEquals(Arrays.asList("Pending", "Processing", "Canceled", "run finished"), seen);
		assertNull(pending());
		assertNull(cache.storage.find(ID));
	}
}
