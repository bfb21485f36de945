/*
 * Runs each SharePointServiceClient call against a local SharePointServer started from SEED before
 * every test and stopped after it. start wires the client from an HttpClientCache and an
 * AuthenticatorFactory over a CookieAuthenticator and a shared set of cookie checks. site builds
 * the settings each call is scoped to, and rootWeb and list find the web and the lists that the
 * item tests share. The sign-in tests build site settings for each authentication mode and assert
 * which ErrorType a wrong password produces.
 */
package com.lorvotor.shareplus.svclient.request2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.lorvotor.crypto.ReferenceCodecImpl;
import com.lorvotor.http.HttpClientFactory;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.impl.NetworkStatusChecker;
import com.lorvotor.shareplus.auth.CookieAuthenticator;
import com.lorvotor.shareplus.auth.cookie.CompositeCookieCheck;
import com.lorvotor.shareplus.auth.setup.CookieWhitelistSetup;
import com.lorvotor.shareplus.auth.setup.MrhSessionSetup;
import com.lorvotor.shareplus.config.features.AuthenticationSettings;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteEntry;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.ServicePreconditionFailedException;
import com.lorvotor.shareplus.ui.model.CacheValidator;
import com.lorvotor.utils.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sharepointstub.SharePointServer;

/**
 * Each job of the SharePoint client, built as ServiceLocator builds it, against the SharePoint
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePointServiceClientTest {

	/**
	 * One open site has a Docs list (a Plans folder with a.txt and b.txt, plus top.txt), a Tasks
	 * list with a Status choice field, a default view and one item, and a Team sub-web. Three more
	 * sites each need one sign-in kind with their own user and password.
	 */
	private static final String SEED = "<Server>"
			+ "<Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><Folder name=\"Plans\"><File name=\"a.txt\" Title=\"Plan A\">alpha plan</File>"
			+ "<File name=\"b.txt\">b</File></Folder><File name=\"top.txt\">top</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"><Field Name=\"Status\" DisplayName=\"Status\" Type=\"Choice\"><CHOICES><CHOICE>Open</CHOICE></CHOICES></Field>"
			+ "<View name=\"All Tasks\" default=\"true\" orderBy=\"Title\" fields=\"Title,Status\"/><Item Title=\"Write\" Status=\"Open\"/></List>"
			+ "<Web url=\"team\" title=\"Team\"/></Site>"
			+ "<Site url=\"/sites/win\" title=\"Win\" auth=\"windows\" user=\"demo\" password=\"demo\"/>"
			+ "<Site url=\"/sites/forms\" title=\"Forms\" auth=\"forms\" user=\"guest\" password=\"guest\"/>"
			+ "<Site url=\"/sites/online\" title=\"Online\" auth=\"online\" user=\"ann@contoso.com\" password=\"secret\"/>"
			+ "</Server>";

	private SharePointServer server;
	private SharePointServiceClient client;
	/**
	 * This one codec encodes the passwords in site and is also handed to HttpClientCache and
	 * AuthenticatorFactory.
	 */
	private ReferenceCodecImpl codec = new ReferenceCodecImpl();
	/**
	 * A single ServiceCallContext is shared by every call in a test.
	 */
	private ServiceCallContext call = new ServiceCallContext();

	@Before
	public void start() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		// as AppInitializer and ServiceLocator wire it
		AppServices.getInstance().setHttpClient(new HttpClientFactory());
		HttpClientCache cache = new HttpClientCache(null, codec);
		CompositeCookieCheck checks = new CompositeCookieCheck();
		// The session check and the cookie whitelist go into the same CompositeCookieCheck, which
		// the CookieAuthenticator receives for both of its arguments.
		MrhSessionSetup.setupSessionCheck(checks, new AuthenticationSettings());
		CookieWhitelistSetup.setupWhitelist(checks);
		AuthenticatorFactory auth = new AuthenticatorFactory(cache, codec, new CookieAuthenticator(checks, checks));
		// AppServices holds the HTTP client factory and the authenticator factory through its
		// single instance, and both are set before the client is built.
		AppServices.getInstance().setServiceClient(auth);
		client = new SharePointServiceClient(cache, auth, new NetworkStatusChecker(RuntimeEnvironment.getApplication()));
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Settings for a path on this run's server: the user name goes in setKind, and the password,
	 * when given, is encoded with codec into setAuthor, while null leaves no password.
	 */
	private SiteSettings site(String path, AuthType auth, String user, String password) {
		SiteSettings settings = new SiteSettings();
		settings.setSiteUrl(server.url() + path);
		settings.setScope(auth);
		ItemFields account = new ItemFields();
		account.setKind(user);
		account.setAuthor(password == null ? null : codec.encode(1, password));
		settings.setAccount(account);
		settings.setId(-1);
		return settings;
	}

	private SiteLibrary rootWeb() throws ServiceException {
		// The root web is fetched again on each call with an empty user and no password, since the
		// seeded site needs no sign-in.
		return client.getPortal(site("/sites/test", AuthType.WindowsBased, "", null), call);
	}

	/**
	 * A list is matched by its title and then fetched again through getFolder by its Name;
	 * listsAndTheirSchema expects that fetched list to be loaded.
	 */
	private SpList list(SiteLibrary web, String title) throws ServiceException {
		for (SpList l : client.getLists(web, call)) {
			if (l.getLabel2().equals(title)) {
				return client.getFolder(web, l.getName(), call);
			}
		}
		// A missing title fails the test with that title.
		throw new AssertionError(title);
	}

	@Test
	public void rootWebAndSubWebs() throws Exception {
		SiteLibrary web = rootWeb();
		assertEquals("Test", web.getLabel2());
		List<SiteLibrary> subWebs = client.getFolders(web, call);
		assertEquals(1, subWebs.size());
		assertEquals("Team", subWebs.get(0).getLabel2());
		// The sub-web URL comes back absolute, built on server.url().
		assertEquals(server.url() + "/sites/test/team", subWebs.get(0).getUrl());
	}

	@Test
	public void listsAndTheirSchema() throws Exception {
		SpList tasks = list(rootWeb(), "Tasks");
		assertTrue(tasks.isLoaded());
		// The Status field is found by its internal name with the ows_ prefix.
		assertNotNull(tasks.findFieldByInternalName("ows_Status"));
		assertFalse(tasks.getContentTypes().isEmpty());
		assertEquals("All Tasks", tasks.findDefaultView().getLabel2());
	}

	@Test
	public void itemsInPagesAndInAFolder() throws Exception {
		SpList docs = list(rootWeb(), "Docs");
		QueryOptions first = new QueryOptions(null, docs, null);
		// A page size of 1 forces paging: the first page's title holds a token, which goes back as
		// the third QueryOptions argument to fetch the next single item.
		first.setPageSize(1);
		ItemGroup page = client.getSite(first, call);
		assertEquals(1, page.getItems().size());
		assertNotNull(page.getTitle());
		QueryOptions next = new QueryOptions(null, docs, page.getTitle());
		next.setPageSize(1);
		assertEquals(1, client.getSite(next, call).getItems().size());

		// getListInfo takes the path without a leading slash and returns the Plans folder, and
		// querying with that folder as the first argument lists its two files.
		SharePointItem plans = client.getListInfo("sites/test/Docs/Plans", docs, call);
		assertTrue(plans.isFolder());
		ItemGroup inPlans = client.getSiteInfo(new QueryOptions(plans, docs, null), call);
		assertEquals(2, inPlans.getItems().size());
		// Item "1" of Tasks is the one seeded item, titled Write.
		assertEquals("Write", client.getListItem("1", list(rootWeb(), "Tasks"), call).getLabel2());
	}

	@Test
	public void addUpdateDeleteAndChangesSinceToken() throws Exception {
		SpList tasks = list(rootWeb(), "Tasks");
		ItemQuery all = client.getWeb(SiteEntry.SiteEntryBuilder.create(tasks, null, null).getSite(), call);
		// A null token returns all items plus a change token in the title, which is kept for the
		// next read.
		String token = all.getTitle();
		assertNotNull(token);
		assertEquals(1, all.getItems().size());

		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("Title", "Book the room");
		// The first content type's id is passed for the new item, and the new item's ID comes back
		// in the response headers under ows_ID.
		ServerResponse added = client.addItem(tasks, tasks.getContentTypes().get(0).getId(), fields, null, call);
		assertTrue(added.isSuccess());
		SharePointItem item = client.getListItem(added.getHeaders().get("ows_ID"), tasks, call);
		fields.put("Title", "Book the big room");
		assertTrue(client.updateItem(item, fields, call).isSuccess());

		// Read with the saved token, only the updated item comes back, with its new title,
		// together with a newer token.
		ItemQuery changes = client.getWeb(SiteEntry.SiteEntryBuilder.create(tasks, token, null).getSite(), call);
		assertEquals(1, changes.getItems().size());
		assertEquals("Book the big room", changes.getItems().get(0).getLabel2());
		String token2 = changes.getTitle();

		// The first getItem call succeeds, the change read with token2 then reports the item id in
		// its first group, and a second getItem call no longer succeeds.
		assertTrue(client.getItem(item, call).isSuccess());
		ItemQuery deleted = client.getWeb(SiteEntry.SiteEntryBuilder.create(tasks, token2, null).getSite(), call);
		assertEquals(item.getItemId(), deleted.getGroups().get(0).getValue());
		assertFalse(client.getItem(item, call).isSuccess());

		ItemQuery invalid = client.getWeb(SiteEntry.SiteEntryBuilder.create(tasks, "not-a-token", null).getSite(), call);
		// An unknown token comes back with isShowHidden set, as the parser does for an
		// InvalidToken change.
		assertTrue(invalid.isShowHidden());
	}

	@Test
	public void checkOutUndoAndCheckIn() throws Exception {
		SiteLibrary web = rootWeb();
		SpList docs = list(web, "Docs");
		SharePointItem top = client.getListInfo("sites/test/Docs/top.txt", docs, call);
		String url = top.getUri().toString();
		// Each step is asserted in turn: check out, undo it, check out again, then check in with a
		// comment that contains "&".
		assertTrue(client.checkOut(web, url, call));
		assertTrue(client.undoCheckOut(web, url, call));
		assertTrue(client.checkOut(web, url, call));
		assertTrue(client.checkIn(top, "done & dusted", call));
	}

	@Test
	public void siteSearchAndPageUrl() throws Exception {
		SiteLibrary web = rootWeb();
		SearchRequest search = new SearchRequest();
		search.setSort(web);
		// Only a.txt holds "alpha", so both search calls find exactly one item.
		search.setQueryText("alpha");
		SearchResponse found = client.getFileInfo(web, search, call);
		assertEquals(1, found.getItems().size());
		assertEquals(1, client.getFile(web, search, call).getItems().size());
		// getPath maps a page URL inside the Team sub-web to that web's URL.
		assertEquals(server.url() + "/sites/test/team", client.getPath(web, server.url() + "/sites/test/team/Pages/Home.aspx", call));
	}

	@Test
	public void downloadVersionAndUpload() throws Exception {
		SiteSettings settings = site("/sites/test", AuthType.WindowsBased, "", null);
		URI doc = URI.create(server.url() + "/sites/test/Docs/top.txt");
		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "top.txt");
		// The first download writes top.txt's bytes to dest and is not marked not-modified, and a
		// second download that passes back its ETag is.
		CacheValidator got = client.downloadFile(doc, dest.getPath(), settings, call, 0, null);
		assertEquals("top", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
		assertFalse(got.isNotModified());
		assertTrue(client.downloadFile(doc, dest.getPath(), settings, call, 0, got.getValidator().getETag()).isNotModified());

		// The version read before the upload is sent with it, and the upload returns a new tag
		// that the server then reports as current.
		String version = client.getServerVersion(doc, settings, call);
		File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
		Files.write(upload.toPath(), "new top".getBytes(StandardCharsets.UTF_8));
		UploadResult uploaded = client.uploadFile(settings, doc, version, upload, true, call);
		assertFalse(version.equals(uploaded.getResourceTag()));
		assertEquals(uploaded.getResourceTag(), client.getServerVersion(doc, settings, call));
		try {
			client.uploadFile(settings, doc, version, upload, true, call);
			fail("stale version");
		} catch (Exception e) { // thrown unchecked
			// Sending the old version again after that upload ends in
			// ServicePreconditionFailedException, which is unchecked, so the catch takes Exception
			// and checks the type inside.
			assertTrue(e instanceof ServicePreconditionFailedException);
		}
		URI added = URI.create(server.url() + "/sites/test/Docs/Plans/new.txt");
		// A new file under Plans is uploaded with a null version and false as the flag, and still
		// gets an ETag back.
		assertNotNull(client.uploadFile(settings, added, null, upload, false, call).getETag());
	}

	@Test
	public void windowsSignIn() throws Exception {
		// Windows sign-in with the right password reads the site title, and a wrong password ends
		// in UNAUTHORIZED.
		assertEquals("Win", client.getPortal(site("/sites/win", AuthType.WindowsBased, "demo", "demo"), call).getLabel2());
		try {
			client.getPortal(site("/sites/win", AuthType.WindowsBased, "demo", "wrong"), call);
			fail();
		} catch (ServiceException e) {
			assertEquals(ErrorType.UNAUTHORIZED, e.getErrorCode());
		}
	}

	@Test
	public void formsSignIn() throws Exception {
		assertEquals("Forms", client.getPortal(site("/sites/forms", AuthType.FormsBased, "guest", "guest"), call).getLabel2());
		try {
			client.getPortal(site("/sites/forms", AuthType.FormsBased, "guest", "wrong"), call);
			fail();
		} catch (ServiceException e) {
			// For forms sign-in a wrong password shows up as ACCESS_FORBIDDEN instead.
			assertEquals(ErrorType.ACCESS_FORBIDDEN, e.getErrorCode());
		}
	}

	@Test
	public void sharePointOnlineSignIn() throws Exception {
		// the app's settings, as it holds its context
		PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).edit()
				.putString("stsUrl", server.url() + "/extSTS.srf").commit();
		// With stsUrl pointing at this server's extSTS.srf, the right password yields the Online
		// title and a wrong one UNAUTHORIZED.
		assertEquals("Online", client.getPortal(site("/sites/online", AuthType.SharePointOnline, "ann@contoso.com", "secret"), call).getLabel2());
		try {
			client.getPortal(site("/sites/online", AuthType.SharePointOnline, "ann@contoso.com", "wrong"), call);
			fail();
		} catch (ServiceException e) {
			assertEquals(ErrorType.UNAUTHORIZED, e.getErrorCode());
		}
	}

	@Test
	public void webSignInHandsTheWebViewCookiesToTheClient() throws Exception {
		// WebLogin settings carry no user or password, so before any cookie is set the call ends
		// in ACCESS_FORBIDDEN.
		SiteSettings web = site("/sites/online", AuthType.WebLogin, "", null);
		try {
			client.getPortal(web, call);
			fail();
		} catch (ServiceException e) {
			assertEquals(ErrorType.ACCESS_FORBIDDEN, e.getErrorCode());
		}
		// the web sign-in page signed the user in
		CookieManager.getInstance().setCookie(web.getSiteUrl(), server.signIn("/sites/online") + "; path=/");
		// After the server's signIn cookie is set in the WebView CookieManager for the site URL,
		// the same settings succeed, so the client takes that cookie from there.
		assertEquals("Online", client.getPortal(web, call).getLabel2());
	}
}
