/*
 * Checks how NintexFormUrls and NintexTaskUrls build URLs from a content type's FormUrls, and how
 * the app's launcher picks between the Nintex web viewer and EditItemActivity. The @Before method
 * parses a Tasks list and attaches a SiteLibrary built from site settings. contentType() parses a
 * content type for that list, and item() makes it the list's only content type before parsing one
 * row with ID 5, so each item carries the list, site and form URLs the builders read. Assertions
 * compare whole URL strings.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorvotor.license.LicenseHolder;
import com.lorvotor.license.LicenseManager;
import com.lorvotor.license.LicenseType;
import com.lorvotor.shareplus.AppInitializer;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.ShareLauncher;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.EditItemActivity;
import com.lorvotor.shareplus.ui.nintex.NintexWebViewerActivity;
import com.lorvotor.shareplus.svclient.parser.ContentTypeParser;
import com.lorvotor.shareplus.svclient.parser.ListItemsParser;
import com.lorvotor.shareplus.svclient.parser.ListParser;
import com.lorvotor.utils.AppContextHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Where a content type's Nintex form or task opens: the Nintex online forms page for launch
 * urls, the list's own folder for on-premises forms; and the choice between them and the app's
 * own screens, as AppInitializer registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class NintexFormUrlsTest {

	/**
	 * Rebuilt before each test by parseList.
	 */
	private SpList list;

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	/**
	 * formUrls is pasted into the FormUrls element as raw XML, so callers escape ampersands
	 * themselves.
	 */
	private ContentType contentType(String id, String formUrls) throws Exception {
		return new ContentTypeParser(list).parseString(envelope("<GetListContentTypeResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
				+ "<GetListContentTypeResult><ContentType ID=\"" + id + "\" Name=\"Item\"><Fields><Field ID=\"{1}\" Name=\"Title\" Type=\"Text\"/></Fields>"
				+ "<XmlDocuments><XmlDocument NamespaceURI=\"http://schemas.microsoft.com/sharepoint/v3/contenttype/forms/url\">"
				+ "<FormUrls xmlns=\"http://schemas.microsoft.com/sharepoint/v3/contenttype/forms/url\">" + formUrls + "</FormUrls>"
				+ "</XmlDocument></XmlDocuments></ContentType></GetListContentTypeResult></GetListContentTypeResponse>"));
	}

	private SharePointItem item(ContentType type) throws Exception {
		List<ContentType> types = new ArrayList<>();
		types.add(type);
		// The type is set on the list before the row is parsed, and the row names the same id in
		// ows_ContentTypeId.
		list.setContentTypes(types);
		return new ListItemsParser(list).parseString(envelope("<GetListItemsResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListItemsResult>"
				+ "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data>"
				+ "<z:row ows_ID=\"5\" ows_Title=\"Approve budget\" ows_FileRef=\"5;#sites/test/Lists/Tasks/5_.000\" ows_ContentTypeId=\"" + type.getId() + "\"/>"
				+ "</rs:data></listitems></GetListItemsResult></GetListItemsResponse>")).getItems().get(0);
	}

	@Before
	public void parseList() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		SiteSettings settings = new SiteSettings();
		settings.setSiteUrl("http://127.0.0.1:8080/sites/test");
		list = new ListParser().parseString(envelope("<GetListResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListResult>"
				+ "<List Name=\"{6A1F0000-AB00-0000-0000-000000000001}\" Title=\"Tasks\" ServerTemplate=\"107\" BaseType=\"0\""
				+ " DefaultViewUrl=\"/sites/test/Lists/Tasks/AllItems.aspx\" WebFullUrl=\"/sites/test\"><Fields>"
				+ "<Field ID=\"{1}\" Name=\"Title\" Type=\"Text\"/></Fields></List></GetListResult></GetListResponse>"));
		// The site URL supplies the scheme and host used by the on-premises URLs below.
		list.setSiteLibrary(SiteLibrary.fromSourceItem(settings));
	}

	@Test
	public void launchUrlsOpenTheOnlineFormsPageWithTheItemQuery() throws Exception {
		// "&amp;amp;" parses to the text "&amp;", and the preview URL below has "mode=view&x=1",
		// so the builder unescapes it once more.
		ContentType nintex = contentType("0x0108001", "<Display>/sites/test/_layouts/NFLaunch.aspx?mode=view&amp;amp;x=1</Display>"
				+ "<Edit>/sites/test/_layouts/NFLaunch.aspx?mode=edit</Edit><New>/sites/test/_layouts/NFLaunch.aspx?mode=new</New>");
		assertTrue(NintexFormUrls.isNintexForm(nintex));
		assertTrue(NintexFormUrls.hasLaunchUrl(nintex));
		assertFalse(NintexFormUrls.usesFormsPath(nintex));

		SharePointItem task = item(nintex);
		// Traced: the query of the Edit URL ("mode=edit"), then List as the list name lowercased
		// without braces, IsDlg=1, the row's ID 5, and the ContentTypeId.
		assertEquals("https://formso365.nintex.com/Pages/FormsPart.aspx?mode=edit&List=6a1f0000-ab00-0000-0000-000000000001&IsDlg=1&ID=5&ContentTypeId=0x0108001",
				NintexFormUrls.openUrl(task));
		assertEquals("https://formso365.nintex.com/Pages/FormsPart.aspx?mode=view&x=1&List=6a1f0000-ab00-0000-0000-000000000001&IsDlg=1&ID=5&ContentTypeId=0x0108001",
				NintexFormUrls.previewUrl(task));
		// Unlike openUrl, the list name keeps its upper case, still without braces, and RootFolder
		// takes the place of ID and ContentTypeId.
		assertEquals("https://formso365.nintex.com/Pages/FormsPart.aspx?mode=new&List=6A1F0000-AB00-0000-0000-000000000001&RootFolder=/sites/test/Lists/Tasks&IsDlg=1",
				NintexFormUrls.newFormUrl(nintex, list.getName(), "/sites/test/Lists/Tasks"));
	}

	@Test
	public void onPremisesFormsOpenUnderTheListAndPlainTypesAreNotNintex() throws Exception {
		ContentType onPremises = contentType("0x0108002", "<Edit>/sites/test/NintexForms/EditTask.aspx</Edit><New>/sites/test/NintexForms/NewTask.aspx</New>");
		assertTrue(NintexFormUrls.usesFormsPath(onPremises));
		assertFalse(NintexFormUrls.hasLaunchUrl(onPremises));
		// The file name of the Edit URL is joined to the list folder on the site host; the list
		// GUID is lowercased and wrapped in URL-encoded braces, and mobile=0 is added.
		assertEquals("http://127.0.0.1:8080/sites/test/Lists/Tasks/EditTask.aspx?List=%7B6a1f0000-ab00-0000-0000-000000000001%7D&IsDlg=1&ID=5&mobile=0",
				NintexTaskUrls.taskFormUrl(item(onPremises)));
		// editUrl leaves the Nintex file aside and opens the list's own EditForm.aspx with a
		// source token.
		assertEquals("http://127.0.0.1:8080/sites/test/Lists/Tasks/EditForm.aspx?ID=5&isDlg=1&source=com.lorvotor.shareplus.onPremisesNintexFormToken",
				NintexFormUrls.editUrl(item(onPremises)));

		// A type whose only form is the list's plain EditForm is not treated as Nintex.
		assertFalse(NintexFormUrls.isNintexForm(contentType("0x0100", "<Edit>/sites/test/Lists/Tasks/EditForm.aspx</Edit>")));
	}

	@Test
	public void theFreeEditionOpensNintexFormsInTheAppsOwnEditScreen() throws Exception {
		// Runs app start-up so that AppServices holds the launcher registered by AppInitializer.
		Screens.startApp();
		ShareLauncher launcher = AppServices.getInstance().getPreferences();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SharePointItem task = item(contentType("0x0108001",
				"<Edit>/sites/test/_layouts/NFLaunch.aspx?mode=edit</Edit><New>/sites/test/_layouts/NFLaunch.aspx?mode=new</New>"));

		// With the licence start-up installed, the Nintex task still opens EditItemActivity with
		// ItemID "5".
		launcher.openItem(screen, task);
		Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(EditItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("5", opened.getStringExtra("ItemID"));

		// Only an enterprise licence opens the Nintex form.
		LicenseManager free = LicenseHolder.getInstance().getLicense();
		// An enterprise licence is swapped in and restored in finally, so a failure here does not
		// leave it in place for later tests.
		LicenseHolder.getInstance().setLicense(new LicenseManager() {
			@Override
			public LicenseType getEdition() {
				return LicenseType.ENTERPRISE;
			}
		});
		try {
			launcher.openItem(screen, task);
		} finally {
			LicenseHolder.getInstance().setLicense(free);
		}
		opened = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(NintexWebViewerActivity.class.getName(), opened.getComponent().getClassName());
		// The viewer is given exactly the openUrl result.
		assertEquals(NintexFormUrls.openUrl(task), opened.getStringExtra("TargetUrl"));
	}
}
