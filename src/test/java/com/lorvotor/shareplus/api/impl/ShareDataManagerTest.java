/*
 * Runs the data manager end to end under Robolectric against a local server built from SEED: each
 * test starts a fresh server, rebuilds the services on the test's own application, and adds the
 * seeded site before it browses, syncs or edits. The server and dm fields are the only state the
 * tests share, and start and stop reset them around each test. The helpers sync(), network() and
 * offlineTitles() drive the background sync and the connectivity check. Some tests open
 * SharePlusDataAdapterTest.open() to read and claim queued updates directly, so they can check the
 * claiming rules without a running sync.
 */
package com.lorvotor.shareplus.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.http.HttpClientFactory;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteContents;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import sharepointstub.SharePointServer;

/**
 * The data manager as ServiceLocator builds it, against the SharePoint stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDataManagerTest {

	/**
	 * Only the first site is used by the tests. Its library holds a folder and a file, and its
	 * task list has a choice field, a default view ordered by Title and two items. It also has one
	 * subweb. The assertions expect titles such as "Plans" and "top", so a file's title leaves out
	 * its extension.
	 */
	static final String SEED = "<Server>"
			+ "<Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><Folder name=\"Plans\"><File name=\"a.txt\" Title=\"Plan A\">alpha plan</File></Folder>"
			+ "<File name=\"top.txt\">top</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"><Field Name=\"Status\" DisplayName=\"Status\" Type=\"Choice\"><CHOICES><CHOICE>Open</CHOICE><CHOICE>Done</CHOICE></CHOICES></Field>"
			+ "<View name=\"All Tasks\" default=\"true\" orderBy=\"Title\" fields=\"Title,Status\"/>"
			+ "<Item Title=\"Write the budget\" Status=\"Open\"/><Item Title=\"Book the room\" Status=\"Done\"/></List>"
			+ "<Web url=\"team\" title=\"Team\"/></Site>"
			+ "<Site url=\"/sites/win\" title=\"Win\" auth=\"windows\" user=\"demo\" password=\"demo\"/>"
			+ "<Site url=\"/sites/forms\" title=\"Forms\" auth=\"forms\" user=\"guest\" password=\"guest\"/>"
			+ "</Server>";

	/**
	 * Replaced in each test by start(), so no server or service state carries over from an earlier
	 * test.
	 */
	SharePointServer server;
	DataManager dm;

	/** What AppInitializer sets up before ServiceLocator builds the services, and a fresh build for the test's application. */
	public static DataManager buildServices() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each test has its own application and data directory; the holders keep the first ones.
		Field context = AppContextHolder.class.getDeclaredField("context");
		// Clearing the holder's context lets initialize() take this test's application rather than
		// keep the first test's.
		context.setAccessible(true);
		context.set(AppContextHolder.getInstance(), null);
		AppContextHolder.getInstance().initialize(ctx);
		// The connectivity checker is built on the current application, which is the one whose
		// connectivity shadow network() changes.
		ConnectivityMonitor.getInstance().setChecker(new NetworkStatusChecker(ctx));
		ApiRegistry.getInstance().setHelper(new KeyedObserverRegistry());
		AppServices.getInstance().setHttpClient(new HttpClientFactory());
		// Resetting the locator's flag makes getSyncService build new services from the holders
		// set above. Without it, the locator would return the services of an earlier test, which
		// are bound to a stale application.
		Field initialized = ServiceLocator.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		return ServiceLocator.getSyncService();
	}

	@Before
	public void start() throws Exception {
		// Each test starts a new server from the unchanged seed, so edits made by one test never
		// show up in another.
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		dm = buildServices();
	}

	/** A sync run as the sync adapter starts it, waited for until the last list is done. */
	void sync() throws InterruptedException {
		dm.startSync();
		// Polls at most 200 times at 50 ms, about 10 seconds. If the run is still busy after that,
		// it returns anyway, so a slow sync makes the next assertion fail instead of hanging the
		// test.
		for (int i = 0; i < 200 && !dm.isSyncIdle(); i++) {
			Thread.sleep(50);
		}
	}

	/** The device's network, as the connectivity check sees it. */
	static void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline; a connected Wi-Fi entry makes it
		// look online again.
		Shadows.shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@After
	public void stop() {
		// Some tests end with the network off, so it is turned back on before the server is
		// stopped.
		network(true);
		server.stop();
	}

	/** As the add-site screen fills in a site: a new account with the user and password, then the site. */
	SiteSettings newSite(String path, AuthType auth, String user, String password) {
		// The account's title is the site path and its kind carries the user name. The password
		// goes separately to saveAccount, before the site refers to the account.
		ItemFields account = new ItemFields();
		account.setTitle(path);
		account.setKind(user);
		dm.saveAccount(account, password);
		SiteSettings site = new SiteSettings();
		site.setTitle(path);
		site.setSiteUrl(server.url() + path);
		site.setScope(auth);
		site.setAccount(account);
		return site;
	}

	static SpList byTitle(List<SpList> lists, String title) {
		for (SpList list : lists) {
			// Matches on the shown title; a missing list fails the test with that title as the
			// message.
			if (list.getLabel2().equals(title)) {
				return list;
			}
		}
		throw new AssertionError(title);
	}

	static List<String> titles(List<FileProperties> items) {
		List<String> titles = new ArrayList<>();
		for (FileProperties item : items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	@Test
	public void aSiteIsBrowsedCachedAndReadBackOffline() throws Exception {
		SiteSettings site = newSite("/sites/test", AuthType.WindowsBased, "", null);
		dm.addSite(site);
		// Online mode reaches the server and fills the cache that the offline calls below read
		// back.
		SiteLibrary root = dm.resolvePath(site, new SyncMode());
		assertEquals("Test", root.getLabel2());
		SiteContents contents = dm.checkPath(root, new SyncMode());
		// The subweb "Team" comes back as the first view of the root.
		assertEquals("Team", contents.getViews().get(0).getLabel2());
		SpList tasks = byTitle(contents.getFolders(), "Tasks");
		SpList docs = byTitle(contents.getFolders(), "Docs");

		ItemGroup page = dm.fetchDetails(QueryOptions.Builder.create(tasks, null).build(), new SyncMode());
		assertEquals(2, page.getItems().size());
		assertEquals(Arrays.asList("Plans", "top"), titles(dm.listChildren(docs.getName(), new SyncMode(), null)));

		// With the network off, the cached copy answers.
		server.stop();
		SiteLibrary cachedRoot = dm.resolvePath(site, SyncMode.createOffline());
		assertEquals("Test", cachedRoot.getLabel2());
		SiteContents cached = dm.checkPath(cachedRoot, SyncMode.createOffline());
		assertEquals(1, cached.getViews().size());
		assertEquals(2, cached.getFolders().size());
		assertEquals(Arrays.asList("Plans", "top"), titles(dm.listChildren(docs.getName(), SyncMode.createOffline(), null)));
	}
	private SpList browse(SiteSettings site, String title) throws Exception {
		SiteLibrary root = dm.resolvePath(site, new SyncMode());
		return byTitle(dm.checkPath(root, new SyncMode()).getFolders(), title);
	}

	/**
	 * Turns the network off so the fetch cannot reach the server, and sorts the titles so the
	 * check does not depend on order. If the fetch throws, the network stays off until stop()
	 * restores it.
	 */
	private List<String> offlineTitles(SpList list) throws Exception {
		network(false);
		List<String> titles = new ArrayList<>();
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(list, null).build(), SyncMode.createOffline()).getItems()) {
			titles.add(item.getLabel2());
		}
		Collections.sort(titles);
		network(true);
		return titles;
	}

	@Test
	public void aListIsSyncedForOfflineUseAndKeptUpToDate() throws Exception {
		SiteSettings site = newSite("/sites/test", AuthType.WindowsBased, "", null);
		dm.addSite(site);
		SpList tasks = browse(site, "Tasks");
		// Both lists are marked for offline sync before the one run, so that run downloads the
		// items and the library's files.
		assertTrue(dm.syncList(tasks));
		SpList docs = browse(site, "Docs");
		assertTrue(dm.syncList(docs));
		sync();
		assertEquals(Arrays.asList("Book the room", "Write the budget"), offlineTitles(tasks));
		// After a sync, the list stats hold the change token that the next sync sends to ask only
		// for changes.
		String firstToken = dm.getListStats(tasks.getName()).getDefaultViewUrl();
		assertNotNull(firstToken);

		// Changes on the server: an item deleted, a folder added; the next sync asks for the changes since the token.
		SharePointItem booked = dm.fetchDetails(QueryOptions.Builder.create(tasks, null).build(), SyncMode.createOffline()).getItems().get(0);
		assertTrue(dm.deleteServerItem(booked, SyncMode.ensureCallbacks()).isSuccess());
		assertTrue(dm.createFolder(dm.resolveList(tasks, new SyncMode()), null, "0x0120", "Archive", SyncMode.ensureCallbacks()).isSuccess());
		sync();
		assertEquals(Arrays.asList("Archive", "Write the budget"), offlineTitles(tasks));
		// The incremental sync stores a new token in place of the first one.
		assertFalse(firstToken.equals(dm.getListStats(tasks.getName()).getDefaultViewUrl()));

		// A token the server no longer knows makes the next sync a full one.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
		// Every list's stored token is overwritten with one the server does not know.
		db.execSQL("UPDATE ListSyncState SET syncToken = '1;3;{00000000-0000-0000-0000-000000000000};1'");
		sync();
		assertEquals(Arrays.asList("Archive", "Write the budget"), offlineTitles(tasks));
		// After the forced full sync the items are still correct, and the newly stored token
		// contains the list's name.
		assertTrue(dm.getListStats(tasks.getName()).getDefaultViewUrl().contains(tasks.getName()));

		// The library's documents were downloaded by the sync and open with the network off.
		network(false);
		SharePointItem top = null;
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(docs, null).build(), SyncMode.createOffline()).getItems()) {
			if ("top".equals(item.getLabel2())) {
				top = item;
			}
		}
		// Reading the local file with the network off shows that the sync itself downloaded the
		// document.
		assertEquals("top", new String(Files.readAllBytes(new File(dm.getItemFile(top, SyncMode.createOffline())).toPath()), StandardCharsets.UTF_8));
	}
	private String fetch(String path) throws Exception {
		// Reads the file straight from the server, bypassing the app, to see what the server
		// actually stores.
		HttpURLConnection get = (HttpURLConnection) new URL(server.url() + path).openConnection();
		try (InputStream in = get.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void store(String path, String text) throws Exception {
		// Writes the file on the server outside the app, the way another user's edit would arrive;
		// any status below 300 counts as success.
		HttpURLConnection put = (HttpURLConnection) new URL(server.url() + path).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		assertTrue(put.getResponseCode() < 300);
	}

	private File edited(String text) throws Exception {
		File file = File.createTempFile("edit", ".txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The document "top" of the site's list Docs. */
	private SharePointItem top(SiteSettings site) throws Exception {
		// The list is resolved online first, then its items are fetched with callbacks so the
		// document's properties are current.
		SpList docs = dm.resolveList(browse(site, "Docs"), new SyncMode());
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(docs, null).build(), SyncMode.ensureCallbacks()).getItems()) {
			if ("top".equals(item.getLabel2())) {
				return item;
			}
		}
		throw new AssertionError("top");
	}

	@Test
	public void anEditedDocumentIsSavedBackByTheSyncAndAStaleOneIsAConflict() throws Exception {
		SiteSettings site = newSite("/sites/test", AuthType.WindowsBased, "", null);
		dm.addSite(site);
		SharePointItem top = top(site);
		// Downloading the document first gives it a local copy, which the later save-back
		// replaces.
		assertEquals("top", new String(Files.readAllBytes(new File(dm.getItemFile(top, SyncMode.ensureCallbacks())).toPath()), StandardCharsets.UTF_8));

		// An edited copy is saved back and uploaded by the sync.
		dm.downloadToFile(dm.getItemUri(top), edited("top, second draft"));
		sync();
		assertEquals("top, second draft", fetch("/sites/test/Docs/top.txt"));
		// No sync changes left means the upload finished and nothing is still queued or in
		// conflict.
		assertTrue(dm.getSyncChanges().isEmpty());

		// The server copy changed meanwhile: saving back a stale copy is a conflict.
		store("/sites/test/Docs/top.txt", "changed by someone else");
		dm.downloadToFile(dm.getItemUri(top), edited("top, third draft"));
		sync();
		assertEquals("changed by someone else", fetch("/sites/test/Docs/top.txt"));
		List<SyncChange> changes = dm.getSyncChanges();
		assertEquals(1, changes.size());
		assertEquals(SyncStatus.Conflict, changes.get(0).getStatus());
	}

	@Test
	public void aDocumentSavedBackAgainWhileItUploadsIsThenCheckedAgainstTheUploadedVersion() throws Exception {
		SiteSettings site = newSite("/sites/test", AuthType.WindowsBased, "", null);
		dm.addSite(site);
		SharePointItem top = top(site);
		// The local copy is fetched while still online; the network then goes off so the
		// saved-back edit stays queued.
		dm.getItemFile(top, SyncMode.ensureCallbacks());
		network(false);
		Uri uri = dm.getItemUri(top);
		dm.downloadToFile(uri, edited("top, second draft"));
		SharePlusDataAdapter data = SharePlusDataAdapterTest.open();
		// Claims the pending update by its count, the way a sync run takes it for upload.
		assertNotNull(data.claimPendingUpdate(data.getDocumentUpdate(uri).getCount()));

		// Saved again while the second draft uploads; the upload then ends with the server's new version.
		dm.downloadToFile(uri, edited("top, third draft"));
		String uploaded = "rt:{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}@00000000002";
		// Recording the upload result has to succeed even though a newer save is queued, and the
		// document's update then holds the uploaded version, which the third draft will be checked
		// against.
		assertTrue(data.updateDocumentProperties(uri, new UploadResult(uploaded, null)));
		assertEquals(uploaded, data.getDocumentUpdate(uri).getTitle());
	}

	@Test
	public void aPendingItemEditIsTakenForUploadOnlyOnce() throws Exception {
		SiteSettings site = newSite("/sites/test", AuthType.WindowsBased, "", null);
		dm.addSite(site);
		SpList tasks = dm.resolveList(browse(site, "Tasks"), new SyncMode());
		SharePointItem budget = dm.fetchDetails(QueryOptions.Builder.create(tasks, null).build(), SyncMode.ensureCallbacks()).getItems().get(0);
		// With the network off, the field edit stays queued as a pending update.
		network(false);
		dm.saveItemFields(budget, Collections.<String, Object>singletonMap("Status", "Done"));

		// Two sync runs that read the same pending edit: only the first one takes it.
		SharePlusDataAdapter data = SharePlusDataAdapterTest.open();
		int id = data.getListItemUpdates(tasks.getName(), SyncStatus.Pending).get(0).getIndex();
		// The first read takes the update and moves it to Processing; the second finds nothing
		// pending and returns null, so a second run cannot upload it again.
		assertEquals(SyncStatus.Processing, data.findItemUpdate(id).getStatus());
		assertNull(data.findItemUpdate(id));
	}

}
