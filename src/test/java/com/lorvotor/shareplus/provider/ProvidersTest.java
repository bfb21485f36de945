/*
 * Starts a local SharePointServer from SEED before each test and stops it after each, then calls
 * the three providers directly. The documents provider is walked from its root through a sub-web
 * and a list to a file. The content provider describes and opens an item only after it is
 * downloaded, and the attachment provider opens names only inside the app cache folder. The
 * documents and content tests rebuild dm after their provider exists, and child shows how a client
 * waits out an asynchronous child listing.
 */
package com.lorvotor.shareplus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.impl.ShareDataManagerTest;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sharepointstub.SharePointServer;

/**
 * The documents, item content and e-mail attachment providers as the system starts them, over the data manager
 * ServiceLocator builds, against the SharePoint stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	/**
	 * One site with no sign-in: a Docs list holding top.txt, and a Team sub-web whose Notes list
	 * holds memo.txt; the tests look these up by exactly these titles and contents.
	 */
	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"top.txt\">top</File></List>"
			+ "<Web url=\"team\" title=\"Team\"><List title=\"Notes\" template=\"101\"><File name=\"memo.txt\">memo</File></List></Web></Site></Server>";

	SharePointServer server;
	DataManager dm;
	SiteSettings site;

	@Before
	public void start() throws Exception {
		// Later steps build addresses from server.url() rather than from the 0 passed here.
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		dm = ShareDataManagerTest.buildServices();
		// The display name "Test site" is what the root listing must show, and the URL is built on
		// server.url() so it reaches this run's server.
		site = Screens.addSite(server.url() + "/sites/test", "Test site", AuthType.WindowsBased, "", null);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Reads the whole descriptor as UTF-8 text; closing the FileInputStream at the end of the try
	 * also closes the descriptor it wraps.
	 */
	static String read(ParcelFileDescriptor descriptor) throws Exception {
		try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void theDocumentsProviderListsTheSitesButNoRootOnTheFreeEdition() throws Exception {
		// DocumentsProvider refuses to attach unless it is exported, grants URI permissions and
		// requires MANAGE_DOCUMENTS for both reading and writing, so all four are set before
		// create(info).
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.lorvotor.shareplus.documents";
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		SPDocumentsProvider provider = Robolectric.buildContentProvider(SPDocumentsProvider.class).create(info).get();
		dm = ShareDataManagerTest.buildServices();

		// No roots are offered, yet the children of "ROOT" still list the sites.
		assertEquals(0, provider.queryRoots(null).getCount());
		// The site listing is answered at once with the one site added in start, with no loading
		// step as child expects for deeper levels.
		Cursor sites = provider.queryChildDocuments("ROOT", new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, (String) null);
		assertEquals(1, sites.getCount());
		sites.moveToFirst();
		assertEquals("Test site", sites.getString(1));
		// a sub-web's lists, and a document of one of them
		String team = child(provider, sites.getString(0), "Team");
		// Each level goes through child's load-then-notice cycle: Team inside the site, Notes
		// inside Team, then memo.txt inside Notes.
		String memo = child(provider, child(provider, team, "Notes"), "memo.txt");
		assertEquals("memo", read(provider.openDocument(memo, "r", null)));
	}

	/** The id of the child shown so, as a client reads it: a loading answer, then the children after its change notice. */
	static String child(SPDocumentsProvider provider, String parent, String name) throws Exception {
		String[] columns = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
		// The first query for a parent must come back flagged EXTRA_LOADING, so this assertion
		// fails if that listing was already held.
		assertTrue(provider.queryChildDocuments(parent, columns, (String) null).getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
		// The URI the change notice is expected on, so the wait below matches only this parent's
		// listing.
		Uri children = DocumentsContract.buildChildDocumentsUri("com.lorvotor.shareplus.documents", parent);
		// The condition holds once the shadow resolver has recorded a notice for exactly this URI;
		// notices left over for earlier parents do not match it.
		Screens.until(() -> shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(children)));
		Cursor rows = provider.queryChildDocuments(parent, columns, (String) null);
		// A null EXTRA_ERROR means the load behind the notice succeeded; the loop then compares
		// display names in column 1 and returns the id in column 0 of the first match.
		assertNull(rows.getExtras().getString(DocumentsContract.EXTRA_ERROR));
		while (rows.moveToNext()) {
			if (rows.getString(1).equals(name)) {
				return rows.getString(0);
			}
		}
		// A missing child fails the test with its name as the message.
		throw new AssertionError(name);
	}

	@Test
	public void theContentProviderServesADownloadedDocument() throws Exception {
		SPContentProvider provider = Robolectric.setupContentProvider(SPContentProvider.class);
		dm = ShareDataManagerTest.buildServices();
		// From the first site the path is resolved and checked, and its first folder is the Docs
		// list; each call gets a new SyncMode.
		SpList docs = dm.checkPath(dm.resolvePath(dm.getSites().get(0), new SyncMode()), new SyncMode()).getFolders().get(0);
		// The first item fetched from Docs is top.txt, the only file the seed puts in that list.
		SharePointItem top = dm.fetchDetails(QueryOptions.Builder.create(dm.resolveList(docs, new SyncMode()), null).build(), new SyncMode()).getItems().get(0);
		Uri uri = SPContentProvider.getContentUri(top);
		// Nothing downloaded yet: no file to describe.
		assertEquals(null, provider.query(uri, null, null, null, null));

		// After getItemFile downloads top.txt the same URI yields a row, and the size 3 is the
		// byte length of "top".
		dm.getItemFile(top, new SyncMode());
		Cursor file = provider.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
		file.moveToFirst();
		assertEquals("top.txt", file.getString(0));
		assertEquals(3, file.getLong(1));
		assertEquals("top", read(provider.openFile(uri, "r")));
	}

	@Test
	public void theAttachmentProviderOpensOnlyFilesOfTheCacheFolder() throws Exception {
		// report.txt goes in the cache folder and secret.txt one level above it, in the cache
		// folder's parent.
		EmailAttachmentProvider provider = Robolectric.setupContentProvider(EmailAttachmentProvider.class);
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		Files.write(new File(cache, "report.txt").toPath(), "report".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(cache.getParentFile(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));

		assertEquals("report", read(provider.openFile(Uri.parse("content://attachments/any/folder/report.txt"), "r")));
		try {
			// %2F decodes to "/", so the path names "../secret.txt" in the cache folder's parent,
			// which openFile must refuse with FileNotFoundException.
			provider.openFile(Uri.parse("content://attachments/..%2Fsecret.txt"), "r");
			fail("a file outside the cache folder opens");
		} catch (FileNotFoundException expected) {
		}
	}
}
