/*
 * Exercises SharePlusDataAdapter against real SQLite files under Robolectric: sites with their
 * accounts, cached webs and lists, favourites, and a schema upgrade. Each test gets a fresh
 * adapter from open() through the @Before method. The static helpers build SiteLibrary and SpList
 * objects by running SOAP envelopes through the app's own parsers, so cached data has the same
 * shape as data read from a server. The upgrade test rewrites the stored schema and then calls
 * build() again, so the helpers reopen the files and take their upgrade path.
 */
package com.lorvotor.shareplus.api.impl;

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
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ItemScope;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.recentdocs.RecentDocumentsStore;
import com.lorvotor.shareplus.svclient.parser.ListCollectionParser;
import com.lorvotor.shareplus.svclient.parser.WebParser;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's SQLite stores (confbase.sqlite3 and database.sqlite3) behind the data adapter, built the
 * way ServiceLocator builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePlusDataAdapterTest {

	/**
	 * Base URL of the root web; web() and lists() append paths to it, and the sites test stores it
	 * as a site URL.
	 */
	private static final String ROOT = "http://127.0.0.1:8080/sites/test";

	private SharePlusDataAdapter adapter;

	@Before
	public void build() {
		adapter = open();
	}

	/** The data adapter over the app's databases, as ServiceLocator builds it. */
	static SharePlusDataAdapter open() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(ctx);
		CacheManager cache = new CacheManager(ctx.getCacheDir().getAbsolutePath());
		DatabaseHelper helper = new DatabaseHelper(ctx, null);
		// The helper is opened only so that the configuration database file exists, or is
		// upgraded, and its path is known. It is closed at once and the adapter gets just the
		// path, so this open is what runs onCreate or onUpgrade.
		String dbPath = helper.getReadableDatabase().getPath();
		helper.close();
		OfflineDatabaseHelper srfHelper = new OfflineDatabaseHelper(ctx, null);
		// The offline database stays open; the same handle goes to RecentDocumentsStore, wrapped
		// in SqliteDatabase, and to the adapter, so both work on one connection.
		SQLiteDatabase db = srfHelper.getReadableDatabase();
		RecentDocumentsStore recent = new RecentDocumentsStore(new SqliteDatabase(db), ctx.getContentResolver());
		return new SharePlusDataAdapter(ctx, cache, dbPath, srfHelper, db, recent, new KeyedObserverRegistry());
	}

	/**
	 * Wraps a response body in a SOAP 1.1 envelope, the shape every parser used here expects.
	 */
	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	static SiteLibrary web(SiteSettings site, String path, String title, String guid) throws Exception {
		// The Url is ROOT plus path, so an empty path gives the root web itself and "/projects" a
		// sub-web one level below it.
		return new WebParser(site).parseString(envelope("<GetWebResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetWebResult>"
				+ "<Web Title=\"" + title + "\" Url=\"" + ROOT + path + "\" Description=\"\" Id=\"" + guid + "\"/></GetWebResult></GetWebResponse>"));
	}

	/**
	 * Arguments are read in pairs: the even index is the list Name (its GUID) and the next one is
	 * the Title, which also names the DefaultViewUrl folder. For example ("{...1}", "Documents")
	 * gives one List whose view is /sites/test/Lists/Documents/AllItems.aspx. An odd count throws
	 * at i + 1.
	 */
	static List<SpList> lists(SiteLibrary web, String... namesAndTitles) throws Exception {
		StringBuilder xml = new StringBuilder("<GetListCollectionResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListCollectionResult><Lists>");
		for (int i = 0; i < namesAndTitles.length; i += 2) {
			xml.append("<List Name=\"").append(namesAndTitles[i]).append("\" Title=\"").append(namesAndTitles[i + 1])
					.append("\" DefaultViewUrl=\"/sites/test/Lists/").append(namesAndTitles[i + 1]).append("/AllItems.aspx\"")
					.append(" WebFullUrl=\"/sites/test\" BaseType=\"0\" ServerTemplate=\"100\" ItemCount=\"1\" Hidden=\"False\"/>");
		}
		xml.append("</Lists></GetListCollectionResult></GetListCollectionResponse>");
		return new ListCollectionParser(web).parseString(envelope(xml.toString()));
	}

	/**
	 * The account is saved before the site so that the site points at a stored row; its kind value
	 * is what tests later read back through the site's account.
	 */
	private SiteSettings addSite(String title, String url, boolean mySite) {
		ItemFields account = new ItemFields();
		account.setTitle(title + " account");
		account.setKind("jane");
		adapter.saveAccount(account);
		SiteSettings site = new SiteSettings();
		site.setTitle(title);
		site.setSiteUrl(url);
		site.setScope(AuthType.WindowsBased);
		site.setAccount(account);
		site.setMySite(mySite);
		adapter.addSite(site);
		return site;
	}

	@Test
	public void sitesAndTheirAccountsAreStored() {
		SiteSettings site = addSite("Team", ROOT, false);
		// The two sites differ only in the mySite flag, and the counts of one primary and one
		// secondary below show the flag splits them.
		addSite("My files", "http://127.0.0.1:8080/personal/jane", true);
		assertTrue(site.getId() > 0);

		SiteSettings read = adapter.getSite(site.getId());
		assertEquals("Team", read.getTitle());
		assertEquals(ROOT, read.getSiteUrl());
		assertEquals(AuthType.WindowsBased, read.getScope());
		assertEquals("jane", read.getAccount().getKind());
		assertEquals(2, adapter.getAllSites().size());
		assertEquals(1, adapter.getPrimarySites().size());
		assertEquals(1, adapter.getSecondarySites().size());

		read.setTitle("Team site");
		adapter.updateSite(read);
		assertEquals("Team site", adapter.getSite(site.getId()).getTitle());
		// After deleting, getSite returns null and the other site is left in place.
		adapter.deleteSite(site.getId());
		assertNull(adapter.getSite(site.getId()));
		assertEquals(1, adapter.getAllSites().size());
	}

	@Test
	public void siteStructureIsCachedForOfflineUse() throws Exception {
		SiteSettings site = addSite("Team", ROOT, false);
		SiteLibrary root = web(site, "", "Team", "{00000000-0000-0000-0000-00000000000a}");
		adapter.saveRootWeb(root, site);
		List<SiteLibrary> subWebs = new ArrayList<>();
		subWebs.add(web(site, "/projects", "Projects", "{00000000-0000-0000-0000-00000000000b}"));
		adapter.saveWebs(root, subWebs);
		adapter.saveWebLists(root, lists(root, "{00000000-0000-0000-0000-000000000001}", "Documents", "{00000000-0000-0000-0000-000000000002}", "Tasks"));

		SiteLibrary cachedRoot = adapter.getSiteRootWeb(adapter.getSite(site.getId()));
		assertEquals("Team", cachedRoot.getLabel2());
		assertEquals(ROOT, cachedRoot.getUrl());
		List<SiteLibrary> cachedWebs = adapter.getChildWebs(cachedRoot);
		assertEquals(1, cachedWebs.size());
		assertEquals("Projects", cachedWebs.get(0).getLabel2());
		// The ternary maps null to 0 and any list to 1, so the sub-web with no cached children
		// must come back as null rather than an empty list.
		assertEquals(0, adapter.getChildWebs(cachedWebs.get(0)) == null ? 0 : 1);
		List<SpList> cachedLists = adapter.getListsForWeb(cachedRoot);
		assertEquals(2, cachedLists.size());
		// findSite finds a cached list by its GUID and links it through its web back to the stored
		// site settings.
		SpList tasks = adapter.findSite("{00000000-0000-0000-0000-000000000002}");
		assertEquals("Tasks", tasks.getLabel2());
		assertEquals("Team", tasks.getSiteLibrary().getLabel2());
		assertEquals(site.getId(), tasks.getSiteLibrary().getSourceItem().getId());

		// A list the server no longer reports is dropped on the next save.
		adapter.saveWebLists(root, lists(root, "{00000000-0000-0000-0000-000000000002}", "Tasks"));
		// The cached count drops from 2 to 1 because "Documents" was not in the second save.
		assertEquals(1, adapter.getListsForWeb(cachedRoot).size());
		adapter.deleteSite(site.getId());
		// Deleting the site also removes the lists cached under it.
		assertNull(adapter.findSite("{00000000-0000-0000-0000-000000000002}"));
	}

	@Test
	public void favouritesAreAddedListedAndRemoved() throws Exception {
		adapter.addFavorite(new FavoriteItem("sp_list:{1}", ItemScope.SP_List, "Tasks", "Team", "ic_list"));
		adapter.addFavorite(new FavoriteItem("sp_web:{2}", ItemScope.SP_Web, "Team", "", "ic_web"));
		// Same key as the first favourite with a new title; the count of 2 below shows favourites
		// are kept once per key.
		adapter.addFavorite(new FavoriteItem("sp_list:{1}", ItemScope.SP_List, "Tasks (renamed)", "Team", "ic_list"));
		assertTrue(adapter.isFavorite("sp_list:{1}"));

		CursorPair favorites = adapter.getFavorites();
		Cursor items = favorites.getSecondaryCursor();
		assertEquals(2, items.getCount());
		Cursor headers = favorites.getMainCursor();
		assertEquals(2, headers.getCount());
		// The caller owns both cursors of the pair and closes them.
		items.close();
		headers.close();

		adapter.removeFavorite("sp_list:{1}");
		assertFalse(adapter.isFavorite("sp_list:{1}"));
		assertTrue(adapter.isFavorite("sp_web:{2}"));
	}

	@Test
	public void theDefaultAccountIsKeptWhenAVersion17DatabaseIsUpgraded() {
		ItemFields account = new ItemFields();
		account.setTitle("Work");
		account.setKind("jane");
		// Locked marks the account as the default, which the upgrade must keep.
		account.setLocked(true);
		adapter.saveAccount(account);
		// confbase.sqlite3 as version 17 left it, before isPreConfigured and latestSyncGlobalState.
		SQLiteDatabase old = new DatabaseHelper(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
		// Drops the two columns added after schema 17 and sets user_version back to 17, so the
		// next open runs the helper's upgrade from 17.
		old.execSQL("ALTER TABLE Accounts DROP COLUMN isPreConfigured");
		old.execSQL("ALTER TABLE ListSyncState DROP COLUMN latestSyncGlobalState");
		old.setVersion(17);
		old.close();

		// build() reopens through open(), whose getReadableDatabase runs that upgrade; the default
		// account must still be found afterwards.
		build();
		assertEquals("Work", adapter.getDefaultAccount().getTitle());
	}
}
