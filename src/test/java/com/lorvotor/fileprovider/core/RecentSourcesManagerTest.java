/*
 * Checks that the manager records an opened item it can look up through the router, adds nothing
 * when that lookup throws FPItemNotFoundException, and on a source-deleted message asks the store
 * to drop that source's entries. The store stub logs every call into recent, so the final
 * assertion fixes both which calls happen and their order.
 */
package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.field.SharedItem;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opened and uploaded items are recorded as recent documents, and a removed source's recent
 * documents go with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSourcesManagerTest {

	/**
	 * The stub store's log, one line per call, in call order.
	 */
	private final List<String> recent = new ArrayList<>();

	/** The recent documents store, kept to a record of what it is asked to do. */
	private final QueryStore store = new QueryStore() {
		@Override
		public void setFilter(SharedItem item) {
			// The assertion shows that label carries the item id and label2 the item name.
			recent.add("record " + item.getLabel() + " " + item.getLabel2());
		}

		@Override
		public void insert(String recordId) {
			// No "delete " line appears in the expected list, so insert is not called in this
			// flow.
			recent.add("delete " + recordId);
		}

		@Override
		public void delete(String id) {
			recent.add("delete all of " + id);
		}

		@Override
		public Cursor queryByName(String name) {
			return null;
		}

		@Override
		public Cursor queryAll() {
			return null;
		}
	};

	@Test
	public void recordsAnOpenedItemAndForgetsARemovedSource() {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		FileProviderRouter providers = new FileProviderRouter();
		// The provider's item lookup, kept minimal.
		providers.registerProvider("Smb", new Provider() {
			@Override
			public FPItem getItem(String itemId) throws FPItemNotFoundException {
				// Any id ending in "gone.docx" fails, so the second message leaves recent
				// unchanged.
				if (itemId.endsWith("gone.docx")) {
					throw new FPItemNotFoundException();
				}
				// Every other id gives an item named "a.docx", whatever the id.
				return new FPItem(itemId, "a.docx", "application/msword", false, 10L, new Date(), null);
			}

			@Override
			public String uploadItem(String folderId, String name, String path, boolean overwrite, CancelableProgress progress) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean checkAccess(String name, String folderId) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isProviderInstalled(String id) {
				return true;
			}

			@Override
			public boolean isProviderEnabled(String id) {
				return true;
			}
		});
		KeyedObserverRegistry observers = new KeyedObserverRegistry();
		RecentSourcesManager manager = new RecentSourcesManager(providers, store, observers);

		manager.onMessage("Smb_//nas/docs/a.docx");
		manager.onMessage("Smb_//nas/docs/gone.docx");
		// Published on the registry the manager was built with; it becomes the store's delete with
		// the source key "Smb_//nas/docs".
		observers.publish("FileProvider::SourceDeleted", "Smb_//nas/docs");

		assertEquals(Arrays.asList("record Smb_//nas/docs/a.docx a.docx", "delete all of Smb_//nas/docs"), recent);
	}
}
