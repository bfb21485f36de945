/*
 * Runs RemoteConfigLoader end to end, with the sections AppInitializer gives it. The bundled
 * config.plist is loaded first. Then a pointer plist whose ConfigManager names a remote plist,
 * served as a document by a local SharePointServer, makes load return LOAD_REMOTE_CONFIG, and
 * applyRemote on the same loader fetches it and adds its accounts and sites to the DataManager
 * from ShareDataManagerTest.buildServices(). The last check signs in to the configured site with
 * the configured account.
 */
package com.lorvotor.shareplus.config.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvotor.config.ConfigValue;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.impl.ShareDataManagerTest;
import com.lorvotor.shareplus.config.remote.ConfigurationResult.State;
import com.lorvotor.shareplus.config.sections.AccountsSection;
import com.lorvotor.shareplus.config.sections.SitesSection;
import com.lorvotor.shareplus.field.SiteSettings;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sharepointstub.SharePointServer;

/**
 * The configuration read at start: the bundled config.plist, and a remote one it points to, whose
 * accounts and sites are added to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLoaderTest {

	private static String plist(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
	}

	/**
	 * Empty account name, provider 0 and MustLoadRemoteConfig false; only the URL varies.
	 */
	private static String configManager(String url) {
		return "<key>ConfigManager</key><dict><key>ConfigurationURL</key><string>" + url + "</string>"
				+ "<key>ConfigurationAccountName</key><string></string><key>ConfigurationAuthProviderID</key><integer>0</integer>"
				+ "<key>MustLoadRemoteConfig</key><false/></dict>";
	}

	private SharePointServer server;
	private DataManager dm;

	@Before
	public void start() throws Exception {
		int port;
		// A free port is taken and released first because the remote plist embeds the server URL
		// and must exist before the server is seeded.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port;
		// The remote plist names one account and one site on /sites/win that uses that account by
		// name.
		String remote = plist(configManager(url + "/sites/it/Config/remote.plist")
				+ "<key>Accounts</key><array><dict><key>Name</key><string>Team account</string><key>Username</key><string>demo</string>"
				+ "<key>Password</key><string>demo</string></dict></array>"
				+ "<key>Sites</key><array><dict><key>URL</key><string>" + url + "/sites/win</string><key>Name</key><string>Configured</string>"
				+ "<key>AuthMode</key><integer>0</integer><key>AccountName</key><string>Team account</string></dict></array>");
		// The remote configuration is a document on the SharePoint stand-in.
		String seed = "<Server><Site url=\"/sites/win\" title=\"Win\" auth=\"windows\" user=\"demo\" password=\"demo\"/>"
				+ "<Site url=\"/sites/it\" title=\"IT\" auth=\"none\"><List title=\"Config\" template=\"101\"><File name=\"remote.plist\">"
				+ remote.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</File></List></Site></Server>";
		// In the seed, "&" is escaped before "<" and ">", since escaping it afterwards would turn
		// each "&lt;" into "&amp;lt;".
		server = SharePointServer.start(new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)), port);
		// Services are built after the server is running.
		dm = ShareDataManagerTest.buildServices();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The loader with the sections AppInitializer gives it. */
	private static RemoteConfigLoader loader() {
		List<ConfigValue> sections = new ArrayList<>();
		sections.add(new AccountsSection());
		sections.add(new SitesSection());
		return new RemoteConfigLoader(sections);
	}

	@Test
	public void bundledConfigurationPresetsNothingAndARemoteOneAddsAccountsAndSites() throws Exception {
		// The count before loading, so the bundled file can be shown to add no sites.
		int sites = dm.getSites().size();
		ConfigurationResult bundled = loader().load(RemoteConfigLoader.openBundledConfig());
		assertEquals(State.FINISHED_OK, bundled.getState());
		assertEquals(sites, dm.getSites().size());

		RemoteConfigLoader loader = loader();
		String pointer = plist(configManager(server.url() + "/sites/it/Config/remote.plist")
				+ "<key>Accounts</key><array/><key>Sites</key><array/>");
		// The pointer lists no accounts or sites itself; it only names the remote file.
		assertEquals(State.LOAD_REMOTE_CONFIG, loader.load(new ByteArrayInputStream(pointer.getBytes(StandardCharsets.UTF_8))).getState());
		// applyRemote fetches the remote plist from the server and applies it.
		assertEquals(State.FINISHED_OK, loader.applyRemote().getState());

		SiteSettings configured = null;
		for (SiteSettings site : dm.getSites()) {
			if ("Configured".equals(site.getTitle())) {
				configured = site;
			}
		}
		assertEquals(server.url() + "/sites/win", configured.getSiteUrl());
		// Sites added from the remote configuration come back with the my-site flag set.
		assertTrue(configured.isMySiteFlag());
		assertEquals("demo", configured.getAccount().getKind());
		// The account is stored under its configured name with its user.
		assertEquals("demo", dm.getAccountByName("Team account").getKind());
		// The configured site signs in with the configured account.
		assertEquals("Win", dm.resolvePath(configured, SyncMode.ensureCallbacks()).getLabel2());
	}
}
