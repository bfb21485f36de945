/*
 * Opens a seeded site from the hub and checks that its web home screen lists the subsite and both
 * lists with their item counts, and that a refresh picks up a file added on the server with an
 * HTTP PUT. Screens.startWithSite returns the running server for SEED, and the hub then shows the
 * site the test taps.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.GridView;


import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class WebHomeFragmentTest {

	/**
	 * Two files, one item and one subsite give the "2 items", "1 item" and "Team" rows the test
	 * expects.
	 */
	static final String SEED = "<Server>"
			+ "<Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"a.txt\">alpha</File><File name=\"b.txt\">beta</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Write the budget\"/></List>"
			+ "<Web url=\"team\" title=\"Team\"/></Site>"
			+ "</Server>";

	SharePointServer server;
	NavigationActivity main;

	@Before
	public void start() throws Exception {
		server = Screens.startWithSite(SEED);
		main = Screens.openMain();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void showsTheSubsitesLibrariesAndLists() throws Exception {
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		assertTrue(content() instanceof WebHomeFragment);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		// The texts are read only once the grid has an adapter.
		Screens.until(() -> web.getAdapter() != null);
		Screens.frames(main);
		// The subsite comes first, then each list with its count; a count of one is written in the
		// singular.
		assertEquals("Team\nDocs\n2 items\nTasks\n1 item\n", Screens.texts(web));

		// a document added on the server shows in the count once the screen is refreshed
		put(server.url() + "/sites/test/Docs/c.txt", "gamma");
		// The new count shows only after the refresh menu item reloads the screen.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Screens.until(() -> Screens.texts(web).contains("3 items"));
	}

	/**
	 * The text is sent as the request body; reading the response code completes the exchange, and
	 * any code below 300 counts as accepted.
	 */
	static void put(String url, String text) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		assertTrue(put.getResponseCode() < 300);
	}

	Fragment content() {
		// The fragment currently shown in the main content area, which a tap on a site replaces.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
