/*
 * Feeds SOAP answers built as strings straight into each parser and checks the objects that come
 * back. parseList runs before every test: it parses LIST and gives the list a site library so item
 * labels and URLs can be built, and the items and changes parsers take that list. Since each
 * answer is written out here, its element and attribute names are exactly what the parsers are
 * checked against.
 */
package com.lorvotor.shareplus.svclient.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.svclient.request.QueryBuilder;
import com.lorvotor.utils.AppContextHolder;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SOAP answers of a SharePoint server as the parsers read them: prefixed rowset names, paging
 * tokens, missing wrappers and the schema details the list pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

	/**
	 * Wraps a body fragment in the SOAP 1.1 Envelope and Body; the body's own namespace is left to
	 * each caller, and several bodies leave it out.
	 */
	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	/**
	 * Two fields: a Choice field whose choices include "(null)", and a Title field whose
	 * Customization holds a nested Field element that must not count as a third field.
	 */
	private static final String LIST = envelope("<GetListResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListResult>"
			+ "<List Name=\"{6A1F0000-0000-0000-0000-000000000001}\" Title=\"Tasks\" ServerTemplate=\"107\" BaseType=\"0\""
			+ " DefaultViewUrl=\"/sites/test/Lists/Tasks/AllItems.aspx\" WebFullUrl=\"/sites/test\" EnableFolderCreation=\"False\"><Fields>"
			+ "<Field ID=\"{1}\" Name=\"Status\" DisplayName=\"Status\" Type=\"Choice\"><CHOICES><CHOICE>(null)</CHOICE><CHOICE>Open</CHOICE><CHOICE>Done</CHOICE></CHOICES>"
			+ "<Default>Open</Default></Field>"
			+ "<Field ID=\"{2}\" Name=\"Title\" DisplayName=\"Title\" Type=\"Text\"><Customization><Field Name=\"Inner\"/></Customization></Field>"
			+ "</Fields></List></GetListResult></GetListResponse>");

	private SpList list;

	@Before
	public void parseList() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		SiteSettings settings = new SiteSettings();
		settings.setSiteUrl("http://127.0.0.1/sites/test");
		list = new ListParser().parseString(LIST);
		list.setSiteLibrary(SiteLibrary.fromSourceItem(settings));
	}

	@Test
	public void listSchemaKeepsDirectFieldsAndDropsNullChoices() {
		assertEquals("{6A1F0000-0000-0000-0000-000000000001}", list.getName());
		// getName holds the Name attribute and getLabel2 the Title.
		assertEquals("Tasks", list.getLabel2());
		List<ListFieldDef> fields = list.getFields();
		assertEquals(2, fields.size());
		// "(null)" is dropped, and Open and Done are kept in document order.
		assertEquals(Arrays.asList("Open", "Done"), fields.get(0).getChoices());
		// The second field is Title, not the nested Inner element, so only direct children of
		// Fields count.
		assertEquals("Title", fields.get(1).getName());
	}

	@Test
	public void anEmptyRowOrdinalStillLoadsTheField() throws Exception {
		// An empty RowOrdinal attribute on Title must not cost the field: both fields still load.
		SpList parsed = new ListParser().parseString(LIST.replace("Type=\"Text\">", "Type=\"Text\" RowOrdinal=\"\">"));
		assertEquals(2, parsed.getFields().size());
		assertEquals("Title", parsed.getFields().get(1).getName());
	}

	@Test
	public void listItemsPageAndMissingWrappers() throws Exception {
		String page = envelope("<GetListItemsResponse xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><GetListItemsResult>"
				+ "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">"
				+ "<rs:data ItemCount=\"2\" ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=2\">"
				+ "<z:row ows_ID=\"1\" ows_Title=\"Write the report\" ows_FileRef=\"1;#sites/test/Lists/Tasks/1_.000\" ows_FSObjType=\"1;#0\" ows_ContentTypeId=\"0x0108\"/>"
				+ "<z:row ows_ID=\"2\" ows_Title=\"Archive\" ows_FileRef=\"2;#sites/test/Lists/Tasks/Archive\" ows_FileLeafRef=\"2;#Archive\" ows_FSObjType=\"2;#1\" ows_ContentTypeId=\"0x0120\"/>"
				+ "</rs:data></listitems></GetListItemsResult></GetListItemsResponse>");
		// ListItemCollectionPositionNext, with its &amp; decoded to &, becomes the group title,
		// the paging token for the next request.
		ItemGroup group = new ListItemsParser(list).parseString(page);
		assertEquals("Paged=TRUE&p_ID=2", group.getTitle());
		assertEquals(2, group.getItems().size());
		assertEquals("1", group.getItems().get(0).getItemId());
		// The label joins the list Name and the row id as "sp_item:{list Name}:{id}".
		assertEquals("sp_item:{6A1F0000-0000-0000-0000-000000000001}:1", group.getItems().get(0).getLabel());
		// The part of ows_FSObjType after ";#" is 0 for this row and 1 for the next, and only the
		// second counts as a folder.
		assertFalse(group.getItems().get(0).isFolder());
		assertTrue(group.getItems().get(1).isFolder());
		// With ows_FileLeafRef present, its part after ";#", Archive, becomes the label.
		assertEquals("Archive", group.getItems().get(1).getLabel2());
		assertEquals("http://127.0.0.1/sites/test/Lists/Tasks/Archive", group.getItems().get(1).getUri().toString());

		// An answer with no listitems element parses to an empty item list and a null paging token
		// instead of failing.
		ItemGroup empty = new ListItemsParser(list).parseString(envelope("<GetListItemsResponse><GetListItemsResult/></GetListItemsResponse>"));
		assertTrue(empty.getItems().isEmpty());
		assertNull(empty.getTitle());
	}

	@Test
	public void changesSinceTokenGiveDeletesOrAskForFullSync() throws Exception {
		String changes = envelope("<GetListItemChangesSinceTokenResponse><GetListItemChangesSinceTokenResult>"
				+ "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">"
				+ "<Changes LastChangeToken=\"1;3;list;637;2\"><Id ChangeType=\"Delete\" UniqueId=\"{A}\">7</Id><Id ChangeType=\"MoveAway\">8</Id></Changes>"
				+ "<rs:data ItemCount=\"1\"><z:row ows_ID=\"3\" ows_Title=\"New\" ows_FSObjType=\"3;#0\" ows_ContentTypeId=\"0x0108\"/></rs:data>"
				+ "</listitems></GetListItemChangesSinceTokenResult></GetListItemChangesSinceTokenResponse>");
		ItemQuery result = new ListItemChangesParser(list).parseString(changes);
		// The LastChangeToken on Changes becomes the title, and each Id element becomes a group
		// whose value is its text: 7 for the Delete change and 8 for the MoveAway one.
		assertEquals("1;3;list;637;2", result.getTitle());
		assertEquals(2, result.getGroups().size());
		assertEquals("7", result.getGroups().get(0).getValue());
		assertEquals(1, result.getItems().size());
		// isShowHidden stays false when no InvalidToken change is present.
		assertFalse(result.isShowHidden());

		String invalid = envelope("<GetListItemChangesSinceTokenResponse><GetListItemChangesSinceTokenResult><listitems>"
				+ "<Changes LastChangeToken=\"t\"><Id ChangeType=\"InvalidToken\"/></Changes>"
				+ "<rs:data><z:row ows_ID=\"3\"/></rs:data></listitems></GetListItemChangesSinceTokenResult></GetListItemChangesSinceTokenResponse>");
		// An InvalidToken change sets isShowHidden and leaves the items null rather than empty,
		// even though the answer also carries a row.
		ItemQuery resync = new ListItemChangesParser(list).parseString(invalid);
		assertTrue(resync.isShowHidden());
		assertNull(resync.getItems());
	}

	@Test
	public void viewCollectionSkipsHiddenAndClientViews() throws Exception {
		String views = envelope("<GetViewCollectionResponse><GetViewCollectionResult><Views>"
				+ "<View Name=\"{V1}\" DisplayName=\"All Items\" DefaultView=\"TRUE\"/>"
				+ "<View Name=\"{V2}\" DisplayName=\"Merge\" Hidden=\"TRUE\"/>"
				+ "<View Name=\"{V3}\" DisplayName=\"Datasheet\" RequiresClientIntegration=\"TRUE\"/>"
				+ "<View Name=\"{V4}\" DisplayName=\"Mine\" Hidden=\"FALSE\"/>"
				+ "</Views></GetViewCollectionResult></GetViewCollectionResponse>");
		// Hidden="TRUE" and RequiresClientIntegration="TRUE" each exclude a view, while
		// Hidden="FALSE" keeps V4; names come back in document order.
		assertEquals(Arrays.asList("{V1}", "{V4}"), new ViewListParser().parseString(views));
	}

	@Test
	public void viewOrderIsSentBackInTheItemsQuery() throws Exception {
		String view = envelope("<GetViewResponse><GetViewResult><View Name=\"{V1}\" DisplayName=\"All Items\" DefaultView=\"TRUE\">"
				+ "<Query><OrderBy><FieldRef Name=\"Modified\" Ascending=\"FALSE\"/></OrderBy></Query>"
				+ "<ViewFields><FieldRef Name=\"Title\"/><FieldRef Name=\"Status\"/></ViewFields></View></GetViewResult></GetViewResponse>");
		com.lorvotor.shareplus.field.ViewInfo info = new ViewParser().parseString(view);
		assertTrue(info.isDefault());
		assertEquals(Arrays.asList("Title", "Status"), info.getFieldNames());
		// The Modified field and its Ascending="FALSE" from the view's OrderBy must both appear in
		// the CAML the QueryBuilder writes.
		String caml = new QueryBuilder().applyOrderBy(info, false).toCaml();
		assertTrue(caml, caml.contains("Name=\"Modified\""));
		assertTrue(caml, caml.contains("Ascending=\"FALSE\""));
	}

	@Test
	public void webUrlComesFromUrlNotId() throws Exception {
		SiteSettings settings = new SiteSettings();
		settings.setSiteUrl("http://127.0.0.1/sites/test");
		String web = envelope("<GetWebResponse><GetWebResult><Web Title=\"Team\" Url=\"http://127.0.0.1/sites/test/team\""
				+ " Description=\"\" Language=\"1033\" Theme=\"\" Id=\"{0F3A0000-0000-0000-0000-000000000009}\"/></GetWebResult></GetWebResponse>");
		SiteLibrary parsed = new WebParser(settings).parseString(web);
		// The Web's Url, not its Id, sets the library URL, and toUri gives that same address.
		assertEquals("http://127.0.0.1/sites/test/team", parsed.getUrl());
		assertEquals("Team", parsed.getLabel2());
		assertEquals("http://127.0.0.1/sites/test/team", parsed.toUri().toString());
	}

	@Test
	public void updateAnswerCarriesCodeTextAndRow() throws Exception {
		String answer = envelope("<UpdateListItemsResponse><UpdateListItemsResult><Results><Result ID=\"1,New\">"
				+ "<ErrorCode>0x81020015</ErrorCode><ErrorText>The item does not exist.</ErrorText>"
				+ "<z:row xmlns:z=\"#RowsetSchema\" ows_ID=\"9\"/></Result></Results></UpdateListItemsResult></UpdateListItemsResponse>");
		ServerResponse response = new ErrorCodeParser().parseString(answer);
		// The ErrorCode is read as a not-found failure, ErrorText becomes the message, and the
		// row's attributes are exposed as headers keyed by their ows_ names.
		assertFalse(response.isSuccess());
		assertTrue(response.isNotFound());
		assertEquals("The item does not exist.", response.getMessage());
		assertEquals("9", response.getHeaders().get("ows_ID"));
	}
}
