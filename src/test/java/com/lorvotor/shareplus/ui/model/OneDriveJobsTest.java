package com.lorvotor.shareplus.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.DocumentsFragment;
import com.lorvotor.shareplus.ui.ListItemsFragment;
import com.lorvotor.shareplus.ui.NavigationActivity;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.UserInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sharepointstub.SharePointServer;

/**
 * Adding OneDrive for Business from the documents screen's add-source menu. The user's sign-in is
 * played through the sign-in stand-in (AuthenticationContext.signIn / cancelSignIn); the discovery
 * service, the realm check, SharePoint Online's token service and the personal site are the
 * SharePoint stand-in's, which the settings discoveryUrl, userRealmUrl and stsUrl point at.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveJobsTest {
	static final String PERSONAL = "<Site url=\"/personal/jane_contoso_com\" title=\"Jane Doe\"%s>"
			+ "<List title=\"Documents\" template=\"101\"><File name=\"plan.txt\">the plan</File></List></Site>";
	static final String MAIL = "<Service capability=\"Mail\" resourceId=\"https://mail.invalid/\"/>";

	SharePointServer server;
	DataManager dm;
	NavigationActivity activity;

	/** The app started afresh on a tenant with these services, and "OneDrive for Business" chosen on the documents screen. */
	void connect(String tenant) throws Exception {
		connect(tenant, "");
	}

	/** The same, with the personal site's sign-in attributes. */
	void connect(String tenant, String signIn) throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(("<Server>" + tenant + String.format(PERSONAL, signIn) + "</Server>").getBytes(StandardCharsets.UTF_8)), 0);
		Screens.startApp();
		dm = ServiceLocator.getSyncService();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("discoveryUrl", server.url() + "/discovery/v1.0/me/")
				.putString("userRealmUrl", server.url() + "/GetUserRealm.srf")
				.putString("stsUrl", server.url() + "/extSTS.srf").commit();
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		CommandRegistry.getInstance().create(CommandType.ViewDocuments).execute2(activity.getCommandContext());
		shadowOf(Looper.getMainLooper()).idle();
		RoboMenuItem entry = new RoboMenuItem();
		entry.setTitle(activity.getString(R.string.onedrive_for_business));
		screen().onOptionsItemSelected(entry);
	}

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The texts the list screen's rows show. */
	static List<String> rows(Fragment screen) {
		ListView list = screen.getView().findViewById(android.R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Screens.texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	/** The documents screen's list of sources (the first row is the section header). */
	AbsListView sources() throws Exception {
		Screens.until(() -> screen() instanceof DocumentsFragment && ((AbsListView) screen().getView().findViewById(R.id.sticky_grid_view)).getCount() > 1);
		return screen().getView().findViewById(R.id.sticky_grid_view);
	}

	@Test
	public void addsThePersonalSiteOpensItsDocumentsAndRemovesIt() throws Exception {
		// A federated sign-in domain: the site signs in through the web (a managed one uses
		// SharePoint Online's token service, see aManagedUserGivesThePasswordWhenThePersonalSiteOpens).
		connect(MAIL + "<Service capability=\"MyFiles\"/><Federated domain=\"contoso.com\"/>");
		AuthenticationContext.signIn("token", new UserInfo("jane@contoso.com", "Jane", "Doe"));
		Screens.until(() -> dm.getAllSites().size() == 1);
		SiteSettings site = dm.getAllSites().get(0);
		assertEquals(server.url() + "/personal/jane_contoso_com", site.getSiteUrl());
		assertTrue(site.isMySite());
		assertEquals(AuthType.WebLogin, site.getScope());
		assertEquals("jane@contoso.com", site.getAccount().getKind());
		assertEquals("Jane Doe", site.getTitle());

		// Its row on the documents screen opens the site's documents library.
		sources().performItemClick(null, 1, 0);
		Screens.until(() -> screen() instanceof ListItemsFragment && rows(screen()).contains("plan"));

		// Selected on the documents screen and removed once confirmed.
		CommandRegistry.getInstance().create(CommandType.ViewDocuments).execute2(activity.getCommandContext());
		sources().setItemChecked(1, true);
		shadowOf(Looper.getMainLooper()).idle();
		activity.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> dm.getAllSites().isEmpty());
	}

	@Test
	public void aManagedUserGivesThePasswordWhenThePersonalSiteOpens() throws Exception {
		connect(MAIL + "<Service capability=\"MyFiles\"/>", " auth=\"online\" user=\"jane@contoso.com\" password=\"secret\"");
		AuthenticationContext.signIn("token", new UserInfo("jane@contoso.com", "Jane", "Doe"));
		Screens.until(() -> dm.getAllSites().size() == 1);
		assertEquals(AuthType.SharePointOnline, dm.getAllSites().get(0).getScope());

		// Saved without a password, its SharePoint Online sign-in is refused: the app asks for the
		// password (Dialogs' access dialog) and, once it is accepted, opens the documents.
		sources().performItemClick(null, 1, 0);
		Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.access_password_text) != null);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("jane@contoso.com", ((EditText) login.findViewById(R.id.access_username_text)).getText().toString());
		((EditText) login.findViewById(R.id.access_password_text)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> screen() instanceof ListItemsFragment && rows(screen()).contains("plan"));
	}

	@Test
	public void aCancelledSignInAddsNothingAndClosesTheProgress() throws Exception {
		connect(MAIL + "<Service capability=\"MyFiles\"/>");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		AuthenticationContext.cancelSignIn();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dm.getAllSites().isEmpty());
	}

	@Test
	public void aTenantWithoutOneDriveIsToldSo() throws Exception {
		connect(MAIL);
		AuthenticationContext.signIn("token", new UserInfo("jane@contoso.com", "Jane", "Doe"));
		Screens.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())
				.contains(activity.getString(R.string.onedrive_for_business_capability_not_found)));
		assertTrue(dm.getAllSites().isEmpty());
	}
}
