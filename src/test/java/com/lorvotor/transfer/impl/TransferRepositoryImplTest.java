/*
 * Runs TransferRepositoryImpl over the data manager and a SyncManagerImpl built on a LocalCache
 * queue, with a local server seeded with one task. The first test follows item edits: a queued
 * edit shows in list reads, a clean upload leaves the transfer list empty, an edit of the stale
 * copy ends as a conflict, and keepLocalVersion sends it again. The second pauses a file edit
 * before any file sync runs. setUp adds the site and resolves its only list, which both tests
 * start from.
 */
package com.lorvotor.transfer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.core.storage.FileItem;
import com.lorvotor.fileprovider.sync.DefaultProgressFactory;
import com.lorvotor.fileprovider.sync.DefaultUploadTaskFactory;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;
import com.lorvotor.fileprovider.sync.SyncManagerImpl;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.Refreshable;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.impl.ShareDataManagerTest;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sharepointstub.SharePointServer;

/**
 * The transfers screen's repository as AppInitializer builds it, over the data manager and the file
 * sources' sync manager, with SharePoint answered by the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferRepositoryImplTest {

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Book the room\"/></List></Site></Server>";

	SharePointServer server;
	DataManager dm;
	SpList tasks;

	@Before
	public void start() throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		dm = ShareDataManagerTest.buildServices();
		SiteSettings site = Screens.addSite(server.url() + "/sites/test", "Test", AuthType.WindowsBased, "", null);
		// The only seeded list is the first folder of the site's contents; resolveList then loads
		// that list itself.
		SpList list = dm.checkPath(dm.resolvePath(site, new SyncMode()), new SyncMode()).getFolders().get(0);
		tasks = dm.resolveList(list, new SyncMode());
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls isSyncIdle every 50 ms for at most 200 rounds, about ten seconds, and returns even if
	 * the sync is still running, leaving the next assertion to fail.
	 */
	private void sync() throws InterruptedException {
		dm.startSync();
		for (int i = 0; i < 200 && !dm.isSyncIdle(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Reads the list afresh each time and returns the first item with that title, or null, so a
	 * check sees what the list shows at that moment.
	 */
	private SharePointItem byTitle(String title) throws Exception {
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(tasks, null).build(), SyncMode.ensureCallbacks()).getItems()) {
			if (title.equals(item.getLabel2())) {
				return item;
			}
		}
		return null;
	}

	private void queueEdit(SharePointItem item, String title) throws Exception {
		// Saving only queues the change; it reaches the server at the next sync.
		dm.saveItemFields(item, Collections.<String, Object>singletonMap("Title", title));
	}

	@Test
	public void anOfflineEditIsShownUploadedByTheSyncAndAConflictKeptAsTheLocalVersion() throws Exception {
		LocalCache cache = new LocalCache();
		TransferRepositoryImpl transfers = new TransferRepositoryImpl(dm,
				new SyncManagerImpl(cache.queue, new SourceUploadRouter(), new DefaultProgressFactory(), new DefaultUploadTaskFactory()));
		final AtomicInteger refreshed = new AtomicInteger();
		transfers.addListener(new Refreshable() {
			@Override
			public void refresh() {
				refreshed.incrementAndGet();
			}
		});
		// This copy is reused for the second edit, so that edit is based on the version from
		// before the first upload.
		SharePointItem read = byTitle("Book the room");

		// Queued, the edit is what the list shows until the sync has sent it.
		queueEdit(read, "Book the big room");
		assertNotNull(byTitle("Book the big room"));
		sync();
		assertTrue(transfers.getItems().isEmpty());
		assertNotNull(byTitle("Book the big room"));
		assertTrue(refreshed.get() > 0);

		// An edit of the copy read before that change meets a newer version on the server.
		queueEdit(read, "Book the small room");
		sync();
		List<SyncChange> items = transfers.getItems();
		// The entry's name is the key keepLocalVersion takes.
		assertEquals(1, items.size());
		assertEquals(SyncStatus.Conflict, items.get(0).getStatus());
		assertNotNull(byTitle("Book the small room"));

		// The conflict dialog's "keep local version": the edit is sent again against the server's version.
		transfers.keepLocalVersion(items.get(0).getName());
		sync();
		assertTrue(transfers.getItems().isEmpty());
		assertNotNull(byTitle("Book the small room"));
	}

	@Test
	public void anEditedFileIsPausedBeforeAnyFileSyncHasRun() throws Exception {
		LocalCache cache = new LocalCache();
		TransferRepositoryImpl transfers = new TransferRepositoryImpl(dm,
				new SyncManagerImpl(cache.queue, new SourceUploadRouter(), new DefaultProgressFactory(), new DefaultUploadTaskFactory()));
		// The same id keys the stored file and the queued update read at the end.
		String id = "Smb_//nas/docs/a.docx";
		File cached = cache.storage.store(cache.download("a.docx", "first"), new FileItem(id, "1", "a.docx", "application/msword")).getFile();
		// Editing the cached copy queues an update for this id, with no upload running when the
		// pause arrives.
		cache.edit(cached, "edited");

		// Nothing is uploading yet, so the pause leaves the edit queued.
		transfers.pauseTransfer(id);
		assertEquals(SyncStatus.Pending, cache.updates.findByItemId(id).getState());
	}
}
