/*
 * Covers two flows that end in a web view: the About menu item opens WebViewerActivity on a page
 * bundled with the app, and web-login sign-in of a new site opens WebAuthenticationActivity on the
 * site address, whose Done returns OK so the add screen saves the site. SitesHubFragmentTest.fill
 * and method type the add form, and the server is seeded with one site that needs no sign-in.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewerActivityTest {

	SharePointServer server;

	@Before
	public void start() throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(
				"<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\"/></Server>".getBytes(StandardCharsets.UTF_8)), 0);
		// startApp runs after the server is up, before any activity is built.
		Screens.startApp();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aboutShowsTheLegalNoticesInTheWebViewer() throws Exception {
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		Screens.frames(main);
		// the main menu, offered while the sidebar is open
		Screens.select(main, Screens.optionsMenu(main).findItem(R.id.about));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewerActivity.class.getName(), started.getComponent().getClassName());
		WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, started).setup().get();
		Screens.frames(viewer);
		// The viewer loads the notices from the app's raw resources rather than over the network.
		assertEquals("file:///android_res/raw/legal_notices.html", shadowOf(webView(viewer)).getLastLoadedUrl());
	}

	@Test
	public void webSignInOpensTheSiteAndItsDoneSavesTheSite() throws Exception {
		// Unlike the hub tests, the add screen is built with no starting intent.
		AddSiteActivity add = Robolectric.buildActivity(AddSiteActivity.class).setup().get();
		SitesHubFragmentTest.fill(add, "Web", server.url() + "/sites/test", "", "");
		// Web login lets user and password stay empty, as filled above.
		SitesHubFragmentTest.method(add, R.string.authentication_method_web_login);
		shadowOf(add).clickMenuItem(R.id.done);
		ShadowActivity.IntentForResult signIn = shadowOf(add).getNextStartedActivityForResult();
		WebAuthenticationActivity web = Robolectric.buildActivity(WebAuthenticationActivity.class, signIn.intent).setup().get();
		Screens.frames(web);
		// The sign-in page loads the site address exactly as it was typed.
		assertEquals(server.url() + "/sites/test", shadowOf(webView(web)).getLastLoadedUrl());
		// signed in, the user taps Done: the site is tested and saved
		shadowOf(web).clickMenuItem(R.id.done);
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// No data intent is handed back; only the OK result code reaches the add screen.
		shadowOf(add).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		Screens.until(add::isFinishing);
		// The test started from a fresh app, so the saved site is the first one the data service
		// holds.
		assertEquals("Web", ServiceLocator.getSyncService().getSites().get(0).getTitle());
	}

	static WebView webView(Activity activity) {
		// Both WebViewerActivity and WebAuthenticationActivity show their page in a view with this
		// id.
		return (WebView) activity.findViewById(R.id.web_view);
	}
}
