/*
 * Drives the sites hub of the main screen against a local test server seeded with two sites, one
 * with windows sign-in and one with forms sign-in, each with its own user and password. Each test
 * opens the add-site menu, builds AddSiteActivity from the intent the main screen started, types
 * the fields with fill and picks the sign-in method with method, then hands the add screen's
 * result back to the main screen so the site lands in the grid. The tests cover refusal of empty
 * input, connection testing with a wrong and then a right password, the web-login branch, and
 * removing checked sites.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SiteSettings;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import com.lorvotor.shareplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class SitesHubFragmentTest {

	/**
	 * The credentials here are the ones the tests type; "wrong" in the first test does not match
	 * the windows site's password.
	 */
	static final String SEED = "<Server>"
			+ "<Site url=\"/sites/win\" title=\"Win\" auth=\"windows\" user=\"demo\" password=\"demo\"/>"
			+ "<Site url=\"/sites/forms\" title=\"Forms\" auth=\"forms\" user=\"guest\" password=\"guest\"/>"
			+ "</Server>";

	SharePointServer server;
	NavigationActivity main;

	@Before
	public void start() throws Exception {
		// Every address the tests use is built from server.url(), so no fixed port is assumed.
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		Screens.startApp();
		main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		Screens.frames(main);
	}

	@After
	public void stop() {
		// Each test gets its own server started from SEED, so sites added in one test are not on
		// the next test's server.
		server.stop();
	}

	@Test
	public void addsASiteWithWindowsSignIn() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_add_site);
		// Robolectric records the started intent instead of launching the activity, so the test
		// builds AddSiteActivity itself from that intent.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddSiteActivity.class.getName(), started.intent.getComponent().getClassName());
		AddSiteActivity add = Robolectric.buildActivity(AddSiteActivity.class, started.intent).setup().get();

		// an empty name or address is refused
		shadowOf(add).clickMenuItem(R.id.done);
		// The dialog text is also the assertion message, so a failure shows what was actually
		// shown.
		assertTrue(Screens.dialogText(), Screens.dialogText().contains(add.getString(R.string.add_site_invalid_name_or_site)));

		fill(add, "Win", server.url() + "/sites/win", "demo", "wrong");
		shadowOf(add).clickMenuItem(R.id.testConnection);
		// The connection test goes out to the server, so the test polls for the dialog text
		// instead of asserting at once.
		Screens.until(() -> Screens.dialogText().contains(add.getString(R.string.change_user_password_message)));

		fill(add, "Win", server.url() + "/sites/win", "demo", "demo");
		shadowOf(add).clickMenuItem(R.id.testConnection);
		Screens.until(() -> Screens.dialogText().contains(add.getString(R.string.add_site_test_connection_succeeded)));

		shadowOf(add).clickMenuItem(R.id.done);
		Screens.until(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// receiveResult delivers the add screen's result intent to the main screen as a returning
		// activity would; that is what puts the site into the grid, read back by site(0).
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals("Win", site(0).getTitle());
	}

	@Test
	public void formsSignInSavesAndWebLoginSignsInFirst() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_add_site);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		AddSiteActivity add = Robolectric.buildActivity(AddSiteActivity.class, intent).setup().get();
		fill(add, "Forms", server.url() + "/sites/forms", "guest", "guest");
		method(add, R.string.authentication_method_forms_based);
		shadowOf(add).clickMenuItem(R.id.done);
		Screens.until(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// The same intent is reused for a second add screen; only its result code was checked, so
		// the forms site was never handed back to the main screen.
		add = Robolectric.buildActivity(AddSiteActivity.class, intent).setup().get();
		fill(add, "Web", server.url() + "/sites/forms", "", "");
		method(add, R.string.authentication_method_web_login);
		shadowOf(add).clickMenuItem(R.id.done);
		// With web login and no credentials, Done starts WebAuthenticationActivity instead of
		// finishing, and TargetUrl carries the site address as typed.
		Intent signIn = shadowOf(add).getNextStartedActivity();
		assertEquals(WebAuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals(server.url() + "/sites/forms", signIn.getStringExtra("TargetUrl"));
	}

	@Test
	public void removesTheSelectedSites() throws Exception {
		for (String name : new String[] { "win", "forms" }) {
			shadowOf(main).clickMenuItem(R.id.action_add_site);
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			AddSiteActivity add = Robolectric.buildActivity(AddSiteActivity.class, started.intent).setup().get();
			// Each site is added with the method and credentials its seed entry expects: guest for
			// the forms site, demo for the windows site.
			boolean forms = name.equals("forms");
			fill(add, name, server.url() + "/sites/" + name, forms ? "guest" : "demo", forms ? "guest" : "demo");
			method(add, forms ? R.string.authentication_method_forms_based : R.string.authentication_method_windows_based);
			shadowOf(add).clickMenuItem(R.id.done);
			Screens.until(add::isFinishing);
			shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		}
		GridView grid = (GridView) main.findViewById(R.id.sites_home_items);
		Screens.frames(main);
		// checking the sites (the first check starts the selection, as a long press does); the bar's
		// action removes the checked ones once confirmed
		for (int i = 0; i < grid.getCount(); i++) {
			// Positions with a negative id are skipped; the assertion below expects exactly the
			// two added sites to end up checked.
			if (grid.getItemIdAtPosition(i) >= 0) {
				grid.setItemChecked(i, true);
			}
		}
		assertEquals(2, grid.getCheckedItemCount());
		Screens.selectionAction(grid, R.id.action_delete);
		assertTrue(Screens.dialogText().contains(main.getString(R.string.remove_site_title)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal is confirmed first in the data service, then in the grid, which is hidden once
		// no site remains.
		Screens.until(() -> ServiceLocator.getSyncService().getSites().isEmpty());
		Screens.until(() -> grid.getVisibility() == View.GONE);
	}

	SiteSettings site(int position) {
		GridView grid = (GridView) main.findViewById(R.id.sites_home_items);
		// position counts entries of the wrapped adapter, not positions of the grid itself.
		StickyGridHeadersBaseAdapterWrapper sites = (StickyGridHeadersBaseAdapterWrapper) grid.getAdapter();
		return (SiteSettings) sites.getWrappedAdapter().getItem(position);
	}

	static void method(AddSiteActivity add, int label) {
		Spinner methods = (Spinner) add.findViewById(R.id.site_auth_method_spinner);
		for (int i = 0; i < methods.getCount(); i++) {
			// The spinner entry is matched against the label's string; when none matches nothing
			// is selected, and when several match the last one wins.
			if (add.getString(label).equals(methods.getItemAtPosition(i))) {
				methods.setSelection(i);
			}
		}
		// Idling the main looper lets the spinner's selection callbacks run before the test goes
		// on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Empty strings are valid input here; the web-login tests pass them for user and password.
	 */
	static void fill(AddSiteActivity add, String name, String url, String user, String password) {
		((EditText) add.findViewById(R.id.site_name_text)).setText(name);
		((EditText) add.findViewById(R.id.site_url_text)).setText(url);
		((EditText) add.findViewById(R.id.account_username_text)).setText(user);
		((EditText) add.findViewById(R.id.account_password_text)).setText(password);
	}
}
