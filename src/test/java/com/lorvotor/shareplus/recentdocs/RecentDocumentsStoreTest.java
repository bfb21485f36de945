/*
 * Builds a RecentDocumentsStore over the offline database and checks how it keeps recent
 * documents. Storing the same document twice leaves one row, and at most twelve rows remain, with
 * the oldest dropped. Rows are found and deleted by an id prefix. document assembles a
 * SharePointItem from server-style properties so the store can form each row id from the list Name
 * and the item id.
 */
package com.lorvotor.shareplus.recentdocs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.shareplus.api.impl.OfflineDatabaseHelper;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.utils.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentDocumentsStoreTest {

	private SQLiteDatabase db;
	private RecentDocumentsStore store;

	@Before
	public void open() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(ctx);
		// This database is the one the store writes to and the one the test changes directly with
		// execSQL below.
		db = new OfflineDatabaseHelper(ctx, null).getWritableDatabase();
		store = new RecentDocumentsStore(new SqliteDatabase(db), ctx.getContentResolver());
	}

	private static SharePointItem document(String listName, String id, String title) {
		// The list Name becomes the middle part of the row id: Name "{A}" with ows_ID "1" is
		// stored as "sp_item:{A}:1".
		SiteSettings site = new SiteSettings();
		site.setSiteUrl("http://127.0.0.1/sites/test");
		SpList list = new SpList();
		Map<String, String> listProperties = new HashMap<>();
		listProperties.put("Name", listName);
		listProperties.put("Title", "Documents");
		list.setProperties(listProperties);
		list.populateFromProperties();
		list.setSiteLibrary(SiteLibrary.fromSourceItem(site));
		ContentType document = ContentType.create("0x0101");
		document.setId("0x0101");
		document.setFields(new ArrayList<>());
		list.setContentTypes(new ArrayList<>(List.of(document)));
		SharePointItem item = new SharePointItem();
		item.setSite(list);
		Map<String, String> properties = new HashMap<>();
		properties.put("ows_ID", id);
		// ows_FileRef and ows_FileLeafRef use the "id;#value" form, with the item id before ";#"
		// and the path or file name after it.
		properties.put("ows_FileRef", id + ";#sites/test/Documents/" + title);
		properties.put("ows_FileLeafRef", id + ";#" + title);
		properties.put("ows_LinkFilename", title);
		item.setProperties(properties);
		item.applyProperties();
		return item;
	}

	/**
	 * Collects the splusId column of each row in order and closes the cursor, so every query in
	 * the test is released before the next one runs.
	 */
	private List<String> ids(Cursor cursor) {
		List<String> ids = new ArrayList<>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(cursor.getColumnIndex("splusId")));
		}
		cursor.close();
		return ids;
	}

	@Test
	public void documentsAreUpsertedTrimmedToTwelveAndRemovedByPrefix() {
		store.setFilter(document("{A}", "1", "plan.docx"));
		// Storing the same list and id a second time must not add a row.
		store.setFilter(document("{A}", "1", "plan.docx"));
		assertEquals(List.of("sp_item:{A}:1"), ids(store.queryAll()));

		// The oldest of thirteen documents is dropped.
		db.execSQL("UPDATE RecentDocuments SET recentDate = '2001-01-01T00:00:00Z'");
		// Every existing row was just backdated, so document 1 is the oldest. Even i go to list
		// {A} and odd i to {B}: ids 2 to 13 give six of each, thirteen rows with document 1 before
		// the trim to twelve.
		for (int i = 2; i <= 13; i++) {
			store.setFilter(document(i % 2 == 0 ? "{A}" : "{B}", String.valueOf(i), "doc" + i + ".docx"));
		}
		List<String> kept = ids(store.queryAll());
		assertEquals(12, kept.size());
		assertEquals(false, kept.contains("sp_item:{A}:1"));

		// "sp_item:{B}" is a prefix matching all six {B} ids, and delete with it leaves the six
		// {A} rows.
		assertEquals(6, ids(store.queryByName("sp_item:{B}")).size());
		store.delete("sp_item:{B}");
		assertEquals(6, ids(store.queryAll()).size());
		// Passing the id of the stored sp_item:{A}:2 to insert leaves five rows, one fewer than
		// before.
		store.insert("sp_item:{A}:2");
		assertEquals(5, ids(store.queryAll()).size());
	}
}
