/*
 * Fetches a site's root web, its lists and list items over SOAP from a local server seeded with
 * SEED, in the order a client walks them. The web parsed from GetWebRequest gives the URI for the
 * list collection, and the document library found there gives the name for item queries. The call
 * helper posts each request on the one HttpSession and parses the answer with the call's parser.
 * setUp initializes AppContextHolder before building the session, and tearDown shuts the session
 * before stopping the server.
 */
package com.lorvotor.shareplus.xmlparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.http.HttpClientFactory;
import com.lorvotor.http.HttpSession;
import com.lorvotor.http.HttpUtils;
import com.lorvotor.http.SoapResponseHandler;
import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.svclient.parser.ListCollectionParser;
import com.lorvotor.shareplus.svclient.parser.ListItemsParser;
import com.lorvotor.shareplus.svclient.parser.WebParser;
import com.lorvotor.shareplus.svclient.request.GetListCollectionRequest;
import com.lorvotor.shareplus.svclient.request.GetListItemsRequest;
import com.lorvotor.shareplus.svclient.request.GetWebRequest;
import com.lorvotor.shareplus.svclient.request.QueryOptions;
import com.lorvotor.shareplus.svclient.request.ServiceRequest;
import com.lorvotor.utils.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sharepointstub.SharePointServer;

/**
 * SOAP calls as SharePointServiceClient.executeRequest builds them (web url, SoapRequests post,
 * one session, the parser of the call), answered by the SharePoint stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapRequestsTest {

	/**
	 * One site with a document library, whose root holds a folder and a file, and a task list; the
	 * paging and folder assertions count on these two root entries and on the two files in Plans.
	 */
	private static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><Folder name=\"Plans\"><File name=\"a.txt\">a</File><File name=\"b.txt\">b</File></Folder>"
			+ "<File name=\"top.txt\">t</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"/></Site></Server>";

	private SharePointServer server;
	private HttpSession session;
	private SiteSettings settings;

	@Before
	public void start() throws Exception {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
		// Port 0 is passed, so the address is read back through server.url() rather than assumed.
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		session = new HttpClientFactory().create(new HashMap<String, Object>(), RuntimeEnvironment.getApplication());
		settings = new SiteSettings();
		settings.setSiteUrl(server.url() + "/sites/test");
	}

	@After
	public void stop() {
		session.shutdown2();
		server.stop();
	}

	/**
	 * A handler that reports failure has its stored exception rethrown, so a fault or HTTP error
	 * fails the test with its own cause.
	 */
	private <T> T call(SiteLibrary web, ServiceRequest request, XmlResponseParser<T> parser) throws Exception {
		SoapResponseHandler<T> handler = new SoapResponseHandler<T>(parser);
		HttpUtils.handleResponse(session.execute(SoapRequests.buildSoapPost(web.toUri(), request)), handler);
		if (!handler.isSuccess()) {
			throw handler.getException();
		}
		return handler.getResult();
	}

	@Test
	public void rootWebThenItsLists() throws Exception {
		SiteLibrary web = call(SiteLibrary.fromSourceItem(settings), new GetWebRequest(null), new WebParser(settings));
		assertEquals("Test", web.getLabel2());
		assertEquals(server.url() + "/sites/test", web.getUrl());

		List<SpList> lists = call(web, new GetListCollectionRequest(), new ListCollectionParser(web));
		assertEquals(2, lists.size());
		SpList docs = lists.get(0).getLabel2().equals("Docs") ? lists.get(0) : lists.get(1);
		assertTrue(docs.isDocumentLibrary());
		// The list name in braces is what the item requests pass back as the list identifier.
		assertTrue(docs.getName().startsWith("{"));
		assertEquals(web, docs.getSiteLibrary());
	}

	@Test
	public void itemsComeInPagesAndFromAFolder() throws Exception {
		SiteLibrary web = call(SiteLibrary.fromSourceItem(settings), new GetWebRequest(null), new WebParser(settings));
		List<SpList> lists = call(web, new GetListCollectionRequest(), new ListCollectionParser(web));
		SpList docs = lists.get(0).getLabel2().equals("Docs") ? lists.get(0) : lists.get(1);

		// Row limit 1 against the two root entries: one item comes back, and the group title
		// carries the paging position for the next request.
		GetListItemsRequest first = new GetListItemsRequest(docs.getName(), null, 1);
		first.setQueryOptions(QueryOptions.createDefault().toXml());
		ItemGroup page = call(web, first, new ListItemsParser(docs));
		assertEquals(1, page.getItems().size());
		assertNotNull(page.getTitle());

		GetListItemsRequest next = new GetListItemsRequest(docs.getName(), null, 1);
		// Fed that position, the second page holds the other entry and has a null title, so no
		// page follows.
		next.setQueryOptions(QueryOptions.createDefault().setNextPosition(page.getTitle()).toXml());
		ItemGroup second = call(web, next, new ListItemsParser(docs));
		assertEquals(1, second.getItems().size());
		assertNull(second.getTitle());

		GetListItemsRequest inFolder = new GetListItemsRequest(docs.getName(), null, 10);
		// The folder element follows the query options and holds the server-relative path of site,
		// list and folder, so only the two files in Plans match under a limit of 10.
		inFolder.setQueryOptions(QueryOptions.createDefault().toXml() + "<Folder>" + URI.create(settings.getSiteUrl()).getPath() + "/Docs/Plans</Folder>");
		ItemGroup plans = call(web, inFolder, new ListItemsParser(docs));
		assertEquals(2, plans.getItems().size());
	}
}
