package com.lorvotor.fileprovider.core.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;
import com.lorvotor.fileprovider.core.FileRunnableFactory;
import com.lorvotor.fileprovider.core.ItemActionRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of opening a file (the job itself runs against Samba in SmbJobsTest): ItemActionRouter
 * hands the id to the provider's ItemResolver, which leaves an edit waiting for upload as it is and
 * reports an item found neither in the cache nor on the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemResolverTest {

	private static final String ID = "Smb_//nas/docs/a.docx";

	private LocalCache cache;
	private ItemActionRouter router;
	private String remoteVersion = "1";
	private String remoteContent = "first";
	private final List<String> askedVersions = new ArrayList<>();
	private File opened;

	@Before
	public void wire() {
		cache = new LocalCache();
		// The provider's download, kept minimal: the file comes down unless the cached version is
		// the current one; an item that is gone gives nothing.
		com.lorvotor.fileprovider.callbacks.ItemResolver provider = (itemId, cachedVersion, progress) -> {
			askedVersions.add(cachedVersion);
			if (remoteContent == null || remoteVersion.equals(cachedVersion)) {
				return null;
			}
			try {
				return new ResolvedItem(cache.download("a.docx", remoteContent), "a.docx", remoteVersion, "application/msword");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		};
		FileRunnableFactory viewer = (context, file) -> () -> opened = file;
		router = new ItemActionRouter();
		router.registerHandler("Smb", new ItemResolver(viewer, cache.storage, provider, cache.updates));
	}

	private String open() throws Exception {
		router.createTask(cache.context, ID, null).run();
		return LocalCache.read(opened);
	}

	@Test
	public void opensAnEditedCopyWaitingForUploadWithoutAskingTheProvider() throws Exception {
		open();
		cache.edit(opened, "edited");
		remoteVersion = "2";

		assertEquals("edited", open());
		assertEquals(1, askedVersions.size());
	}

	@Test
	public void downloadsAgainWhenTheCachedCopyWasDeleted() throws Exception {
		open();
		opened.delete();
		remoteContent = "second";

		assertEquals("second", open());
		assertEquals("second", LocalCache.read(cache.storage.find(ID).getFile()));
	}

	@Test
	public void reportsAnItemThatIsNeitherCachedNorOnTheProvider() {
		remoteContent = null;
		assertThrows(FPItemNotFoundException.class, () -> router.createTask(cache.context, ID, null));
	}
}
