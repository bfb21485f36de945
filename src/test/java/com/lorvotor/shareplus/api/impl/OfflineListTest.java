package com.lorvotor.shareplus.api.impl;

import static com.lorvotor.shareplus.api.impl.SharePlusDataAdapterTest.envelope;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.ValueHolder;
import com.lorvotor.shareplus.field.ViewInfo;
import com.lorvotor.shareplus.recentdocs.RecentDocumentsStore;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.parser.ContentTypeParser;
import com.lorvotor.shareplus.svclient.parser.ListItemsParser;
import com.lorvotor.shareplus.svclient.parser.ListParser;
import com.lorvotor.shareplus.tasks.OperationTracker;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A list kept on the device: its items stored by a sync, searched offline, and item edits queued
 * until the sync uploads them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineListTest {

	private static final String LIST_NAME = "{6A1F0000-0000-0000-0000-000000000001}";

	private SharePlusDataAdapter adapter;
	private SiteSettings site;
	private SiteLibrary root;
	private SpList list;

	@Before
	public void storeList() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(ctx);
		CacheManager cache = new CacheManager(ctx.getCacheDir().getAbsolutePath());
		DatabaseHelper helper = new DatabaseHelper(ctx, null);
		String dbPath = helper.getReadableDatabase().getPath();
		helper.close();
		OfflineDatabaseHelper srfHelper = new OfflineDatabaseHelper(ctx, null);
		SQLiteDatabase db = srfHelper.getReadableDatabase();
		adapter = new SharePlusDataAdapter(ctx, cache, dbPath, srfHelper, db,
				new RecentDocumentsStore(new SqliteDatabase(db), ctx.getContentResolver()), new KeyedObserverRegistry());

		ItemFields account = new ItemFields();
		account.setTitle("Team account");
		adapter.saveAccount(account);
		site = new SiteSettings();
		site.setUserName("Team");
		site.setSiteUrl("http://127.0.0.1:8080/sites/test");
		site.setScope(AuthType.WindowsBased);
		site.setCache(account);
		adapter.addSite(site);
		root = SharePlusDataAdapterTest.web(site, "", "Team", "{00000000-0000-0000-0000-00000000000a}");
		adapter.saveRootWeb(root, site);

		list = new ListParser().parseString(envelope("<GetListResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListResult>"
				+ "<List Name=\"" + LIST_NAME + "\" Title=\"Tasks\" ServerTemplate=\"107\" BaseType=\"0\""
				+ " DefaultViewUrl=\"/sites/test/Lists/Tasks/AllItems.aspx\" WebFullUrl=\"/sites/test\"><Fields>"
				+ "<Field ID=\"{1}\" Name=\"Title\" DisplayName=\"Title\" Type=\"Text\"/>"
				+ "<Field ID=\"{2}\" Name=\"Body\" DisplayName=\"Body\" Type=\"Note\"/>"
				+ "</Fields></List></GetListResult></GetListResponse>"));
		list.setSiteLibrary(root);
		ContentType task = new ContentTypeParser(list).parseString(envelope("<GetListContentTypeResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
				+ "<GetListContentTypeResult><ContentType ID=\"0x0108001\" Name=\"Task\"><Fields>"
				+ "<Field ID=\"{1}\" Name=\"Title\" DisplayName=\"Title\" Type=\"Text\"/></Fields></ContentType>"
				+ "</GetListContentTypeResult></GetListContentTypeResponse>"));
		list.setContentTypes(new ArrayList<>(Collections.singletonList(task)));
		list.setViews(new ArrayList<ViewInfo>());
		adapter.saveWebLists(root, new ArrayList<>(Collections.singletonList(list)));
		assertTrue(adapter.refreshList(list));
	}

	private List<SharePointItem> items(String... idsAndTitles) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < idsAndTitles.length; i += 2) {
			rows.append("<z:row ows_ID=\"").append(idsAndTitles[i]).append("\" ows_Title=\"").append(idsAndTitles[i + 1])
					.append("\" ows_UniqueId=\"").append(idsAndTitles[i]).append(";#{0000000").append(idsAndTitles[i])
					.append("}\" ows_FileRef=\"").append(idsAndTitles[i]).append(";#sites/test/Lists/Tasks/").append(idsAndTitles[i])
					.append("_.000\" ows_FSObjType=\"").append(idsAndTitles[i]).append(";#0\" ows_ContentTypeId=\"0x0108001\"/>");
		}
		return new ListItemsParser(list).parseString(envelope("<GetListItemsResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListItemsResult>"
				+ "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data>" + rows
				+ "</rs:data></listitems></GetListItemsResult></GetListItemsResponse>")).getItems();
	}

	@Test
	public void syncedItemsAreStoredAndSearchedOffline() throws Exception {
		assertTrue(adapter.createListSyncState(LIST_NAME));
		assertTrue(adapter.applyListSyncUpdate(list, items("1", "Budget review", "2", "Holiday plan"), null, "token-1", null, false));
		assertEquals("token-1", adapter.getListSyncState(LIST_NAME).getDefaultViewUrl());
		assertNotNull(adapter.getListSyncState(LIST_NAME).getLastModified());
		assertEquals(2, adapter.getListSyncState(LIST_NAME).getItemCount());
		assertEquals("Holiday plan", adapter.getCacheItem(list, "2").getTitle());

		Cursor found = adapter.searchWeb(root, "budget", 10);
		assertEquals(1, found.getCount());
		found.close();

		// The next changes: item 2 deleted on the server.
		assertTrue(adapter.applyListSyncUpdate(list, items(), new ArrayList<>(Arrays.asList(new ValueHolder("2"))), "token-2", null, false));
		assertNull(adapter.getCacheItem(list, "2"));
		assertEquals(1, adapter.getListSyncState(LIST_NAME).getItemCount());

		SectionCache global = adapter.searchSites(adapter.getAllSites(), "budget", 10);
		assertEquals(1, global.getEntry(site.getPageSize()).getTotalCount());
	}

	@Test
	public void editMadeOfflineIsQueuedAndAConflictCanBeRetriedOrDiscarded() throws Exception {
		SharePointItem item = items("1", "Budget review").get(0);
		Map<String, Object> changes = new HashMap<>();
		changes.put("Title", "Budget review (final)");
		ListItemUpdate queued = adapter.addItemChanges(item, changes);
		assertEquals(1, adapter.getListItemUpdates(LIST_NAME, SyncStatus.Pending).size());

		// The sync takes the update, and the server answers with a newer version.
		OperationTracker tracker = new OperationTracker(adapter);
		assertNotNull(tracker.startOperation(queued.getIndex(), new ServiceCallContext()));
		assertTrue(tracker.updateOperationState(SyncStatus.Conflict, "5", "Item was changed on the server"));
		assertEquals(1, adapter.getItemUpdates(SyncStatus.Conflict).size());

		assertTrue(adapter.retryConflictedItemUpdate(queued.getIndex()));
		assertEquals(1, adapter.getListItemUpdates(LIST_NAME, SyncStatus.Pending).size());

		assertNotNull(tracker.startOperation(queued.getIndex(), new ServiceCallContext()));
		assertTrue(tracker.updateOperationState(SyncStatus.Conflict, "6", "Item was changed on the server"));
		assertTrue(adapter.removeIdleItemUpdate(queued.getIndex()));
		assertTrue(adapter.getAllPendingUpdates().isEmpty());
		assertFalse(adapter.removeIdleItemUpdate(queued.getIndex()));
	}
}
