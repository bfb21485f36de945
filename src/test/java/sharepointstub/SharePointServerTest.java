package sharepointstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SharePointServerTest {
	private static final String[] ALICE = {"Authorization",
			"Basic " + Base64.getEncoder().encodeToString("CORP\\alice:secret".getBytes(StandardCharsets.UTF_8))};
	private SharePointServer server;

	@Before
	public void start() throws IOException {
		server = SharePointServer.start(getClass().getResourceAsStream("test-site.xml"), 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void addedItemIsListedAndReportedAsChange() throws IOException {
		String team = server.url() + "/sites/team";
		String first = text(soap(team, "Lists", "GetListItemChangesSinceToken", "<listName>Tasks</listName>", ALICE));
		String token = first.replaceAll("(?s).*LastChangeToken=\"([^\"]*)\".*", "$1");
		String added = text(soap(team, "Lists", "UpdateListItems", "<listName>Tasks</listName><updates><Batch OnError=\"Continue\">"
				+ "<Method ID=\"1\" Cmd=\"New\"><Field Name=\"ID\">New</Field><Field Name=\"Title\">Buy milk</Field></Method>"
				+ "</Batch></updates>", ALICE));
		assertTrue(added.contains("<ErrorCode>0x00000000</ErrorCode>"));
		assertTrue(text(soap(team, "Lists", "GetListItems", "<listName>Tasks</listName><viewName/>", ALICE)).contains("ows_Title=\"Buy milk\""));
		String changes = text(soap(team, "Lists", "GetListItemChangesSinceToken",
				"<listName>Tasks</listName><changeToken>" + token + "</changeToken>", ALICE));
		assertTrue(changes.contains("ows_Title=\"Buy milk\""));
		String unknown = text(soap(team, "Lists", "GetListItemChangesSinceToken",
				"<listName>Tasks</listName><changeToken>1;3;{0};0</changeToken>", ALICE));
		assertTrue(unknown.contains("ChangeType=\"InvalidToken\""));
	}

	@Test
	public void putWithStaleIfIsRefused() throws IOException {
		String doc = server.url() + "/sites/team/Documents/a.txt";
		String tag = send("HEAD", doc, null, ALICE).getHeaderField("ResourceTag");
		assertEquals(200, send("PUT", doc, "two", ALICE[0], ALICE[1], "If", "(<" + tag + ">)").getResponseCode());
		assertEquals(412, send("PUT", doc, "three", ALICE[0], ALICE[1], "If", "(<" + tag + ">)").getResponseCode());
	}

	@Test
	public void signInAsTheSiteSays() throws IOException {
		assertEquals(401, soap(server.url() + "/sites/team", "Webs", "GetWeb", "<webUrl/>").getResponseCode());
		String forms = server.url() + "/sites/forms";
		HttpURLConnection before = soap(forms, "Webs", "GetWeb", "<webUrl/>");
		assertEquals(403, before.getResponseCode());
		assertNotNull(before.getHeaderField("X-Forms_Based_Auth_Required"));
		HttpURLConnection login = soap(forms, "Authentication", "Login", "<username>bob</username><password>pw</password>");
		assertTrue(text(login).contains("<ErrorCode>NoError</ErrorCode>"));
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(text(soap(forms, "Webs", "GetWeb", "<webUrl/>", "Cookie", cookie)).contains("Url=\"" + forms + "\""));
	}

	private static HttpURLConnection soap(String web, String service, String method, String params, String... headers)
			throws IOException {
		return send("POST", web + "/_vti_bin/" + service + ".asmx", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><" + method + " xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">" + params + "</" + method + ">"
				+ "</soap:Body></soap:Envelope>", headers);
	}

	private static HttpURLConnection send(String method, String url, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String text(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
