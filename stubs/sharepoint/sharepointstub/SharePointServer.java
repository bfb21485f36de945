/*
 * A stand-in for a SharePoint server, for tests and local runs; written from the calls the app
 * makes, not from SharePoint's code. On 127.0.0.1 it serves, for every web of the site it keeps in
 * memory (loaded from a seed file, see stubs/sharepoint/example-site.xml), the SOAP services under
 * {web}/_vti_bin/ (Webs, Lists, Views, search, spsearch, Authentication) and GET / HEAD / PUT of
 * documents. Each site collection signs in as its seed says: none, Basic credentials (the app's
 * Windows sign-in), forms (Authentication.asmx Login sets the cookie) or online (SharePoint Online's
 * claims sign-in: POST /extSTS.srf trades the user and password for a token, POST
 * /_forms/default.aspx?wa=wsignin1.0 trades the token for the FedAuth and rtFa cookies). signIn(path)
 * gives the cookie a site's web sign-in page would set. For OneDrive for Business
 * it also answers Office 365's discovery service (GET /discovery/v1.0/me/services: the seed's
 * Service elements) and realm check (GET /GetUserRealm.srf: managed, or federated for the seed's
 * Federated domains).
 *
 *   java -cp CLASSES sharepointstub.SharePointServer SEED_FILE PORT      (port 0: any free port)
 *
 * In tests: SharePointServer server = SharePointServer.start(seed, 0); server.url(); server.stop();
 * server.signIn("/sites/x") (the sign-in cookie "name=value" of a forms or online site's user).
 */
package sharepointstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

import sharepointstub.Site.Item;
import sharepointstub.Site.ListData;
import sharepointstub.Site.Web;

public final class SharePointServer {
	private static final String COOKIE = ".ASPXAUTH";
	private static final String TEXT = "text/plain; charset=utf-8";

	private final Site site;
	private final SoapCalls calls;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final HttpServer http;
	/** Tokens of extSTS.srf not yet traded for cookies: token to the site collection it signs in to. */
	private final Map<String, Web> tokens = new HashMap<>();

	private SharePointServer(Site site, int port) throws IOException {
		this.site = site;
		this.calls = new SoapCalls(site);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		http.start();
	}

	public static SharePointServer start(Path seed, int port) throws IOException {
		try (InputStream in = Files.newInputStream(seed)) {
			return start(in, port);
		}
	}

	public static SharePointServer start(InputStream seed, int port) throws IOException {
		Site site;
		try {
			site = Site.load(seed);
		} catch (Exception e) {
			throw new IOException("Cannot read the seed: " + e.getMessage(), e);
		}
		return new SharePointServer(site, port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port, to which the seed's site paths are appended. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** The cookie ("name=value") the sign-in page of a forms or online site sets for the site's user. */
	public String signIn(String sitePath) {
		synchronized (site) {
			Web top = site.web(sitePath).top;
			String session = UUID.randomUUID().toString();
			top.sessions.put(session, top.user);
			return cookieName(top) + "=" + session;
		}
	}

	public void stop() {
		http.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java sharepointstub.SharePointServer SEED_FILE PORT");
			System.exit(2);
		}
		SharePointServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		for (Web w : server.site.sites) {
			System.out.println(w.url(server.url()) + "  (sign-in: " + w.auth + ")");
		}
	}

	private static final class Reply {
		final int status;
		final List<String[]> headers = new ArrayList<>();
		byte[] body = new byte[0];

		Reply(int status) {
			this.status = status;
		}

		Reply header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}

		Reply body(String type, String text) {
			header("Content-Type", type);
			body = text.getBytes(StandardCharsets.UTF_8);
			return this;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (site) {
				reply = route(ex, body);
			}
		} catch (Exception e) {
			reply = new Reply(500).body(TEXT, String.valueOf(e));
		}
		for (String[] h : reply.headers) {
			ex.getResponseHeaders().add(h[0], h[1]);
		}
		boolean empty = ex.getRequestMethod().equals("HEAD") || reply.status == 304 || reply.body.length == 0;
		ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		if (!empty) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, byte[] body) throws Exception {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
		String method = ex.getRequestMethod();
		if (path.equals("/discovery/v1.0/me/services")) {
			return services(ex, base);
		}
		if (Site.lower(path).equals("/getuserrealm.srf")) {
			return realm(ex, base);
		}
		if (Site.lower(path).equals("/extsts.srf")) {
			return securityToken(body);
		}
		if (Site.lower(path).equals("/_forms/default.aspx")) {
			return tokenSignIn(body);
		}
		int vti = Site.lower(path).indexOf("/_vti_bin/");
		Web web = vti >= 0 ? site.web(path.substring(0, vti)) : site.webFor(path);
		if (web == null) {
			return new Reply(404).body(TEXT, "No web at " + path);
		}
		if (vti >= 0) {
			if (!method.equals("POST")) {
				return new Reply(405);
			}
			String service = Site.lower(path.substring(vti + "/_vti_bin/".length())).replace(".asmx", "");
			String user = user(ex, web.top);
			if (user == null && !service.equals("authentication")) {
				return deny(web.top, base);
			}
			Element envelope = Xml.parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element call = Xml.children(Xml.first(envelope, "Body"), null).get(0);
			String name = Xml.local(call);
			if (service.equals("authentication") && name.equals("Login")) {
				return login(web.top, call);
			}
			if (user == null) {
				return deny(web.top, base);
			}
			try {
				return soap(new Reply(200), calls.answer(service, name, call, web, base, user));
			} catch (SoapCalls.Fault f) {
				return soap(new Reply(500), "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Xml.esc(f.getMessage())
						+ "</faultstring></soap:Fault>");
			}
		}
		String user = user(ex, web.top);
		if (user == null) {
			return deny(web.top, base);
		}
		if (method.equals("GET") || method.equals("HEAD")) {
			return get(ex, path);
		}
		return method.equals("PUT") ? put(ex, path, body, user) : new Reply(405);
	}

	private static Reply soap(Reply reply, String body) {
		return reply.body("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>");
	}

	// ---- sign-in

	/** The signed-in user of a request, or null when the site wants a sign-in first. */
	private static String user(HttpExchange ex, Web top) {
		if (top.auth.equals("windows")) {
			String header = ex.getRequestHeaders().getFirst("Authorization");
			if (header == null || !Site.lower(header).startsWith("basic ")) {
				return null;
			}
			String pair;
			try {
				pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
			int colon = pair.indexOf(':');
			// DOMAIN\\user or user
			String name = pair.substring(pair.lastIndexOf('\\', colon) + 1, Math.max(colon, 0));
			return colon > 0 && name.equalsIgnoreCase(top.user) && pair.substring(colon + 1).equals(top.password) ? top.user : null;
		}
		if (top.auth.equals("forms") || top.auth.equals("online")) {
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(cookieName(top)) && top.sessions.containsKey(pair[1])) {
						return top.sessions.get(pair[1]);
					}
				}
			}
			return null;
		}
		return top.defaultUser();
	}

	private static String cookieName(Web top) {
		return top.auth.equals("online") ? "FedAuth" : COOKIE;
	}

	private static Reply deny(Web top, String base) {
		if (top.auth.equals("windows")) {
			return new Reply(401).header("WWW-Authenticate", "Basic realm=\"" + top.title + "\"").body(TEXT, "Sign in first.");
		}
		return new Reply(403).header("X-Forms_Based_Auth_Required", base + top.path + "/_login/default.aspx")
				.body(TEXT, "Sign in first.");
	}

	private static Reply login(Web top, Element call) {
		Element password = Xml.first(call, "password");
		Reply reply = new Reply(200);
		String error;
		if (!top.auth.equals("forms")) {
			error = "NotInFormsAuthenticationMode";
		} else if (!Site.or(Xml.text(call, "username"), "").equalsIgnoreCase(top.user) || password == null
				|| !password.getTextContent().equals(top.password)) {
			error = "PasswordNotMatch";
		} else {
			error = "NoError";
			String session = UUID.randomUUID().toString();
			top.sessions.put(session, top.user);
			reply.header("Set-Cookie", COOKIE + "=" + session + "; path=/; HttpOnly");
		}
		return soap(reply, "<LoginResponse xmlns=\"" + SoapCalls.NS + "\"><LoginResult><CookieName>" + COOKIE + "</CookieName><ErrorCode>"
				+ error + "</ErrorCode><TimeoutSeconds>1800</TimeoutSeconds></LoginResult></LoginResponse>");
	}

	/**
	 * extSTS.srf: a SAML token request with the user and password of the online site it applies to
	 * (AppliesTo) gives a token in wsse:BinarySecurityToken; anything else a SOAP fault.
	 */
	private Reply securityToken(byte[] body) throws Exception {
		Element envelope = Xml.parse(new ByteArrayInputStream(body)).getDocumentElement();
		String address = Xml.text(Xml.first(envelope, "AppliesTo"), "Address");
		Web web = address == null ? null : site.webFor(URI.create(address).getPath());
		Element password = Xml.first(envelope, "Password");
		String type = "application/soap+xml; charset=utf-8";
		String soap = "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>";
		if (web == null || !web.top.auth.equals("online") || !Site.or(Xml.text(envelope, "Username"), "").equalsIgnoreCase(web.top.user)
				|| password == null || !password.getTextContent().equals(web.top.password)) {
			return new Reply(500).body(type, soap + "<S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code><S:Reason><S:Text xml:lang=\"en-US\">"
					+ "Authentication Failure</S:Text></S:Reason></S:Fault></S:Body></S:Envelope>");
		}
		String token = "t=" + UUID.randomUUID();
		tokens.put(token, web.top);
		return new Reply(200).body(type, soap + "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
				+ "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-wssecurity-secext-1.0.xsd\">" + token + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken>"
				+ "</wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
	}

	/** /_forms/default.aspx?wa=wsignin1.0: a token of extSTS.srf, as the body, sets the FedAuth and rtFa cookies. */
	private Reply tokenSignIn(byte[] body) {
		Web top = tokens.remove(new String(body, StandardCharsets.UTF_8).trim());
		if (top == null) {
			return new Reply(403).body(TEXT, "Not a token of this server.");
		}
		String session = UUID.randomUUID().toString();
		top.sessions.put(session, top.user);
		return new Reply(302).header("Location", "/").header("Set-Cookie", "FedAuth=" + session + "; path=/; HttpOnly")
				.header("Set-Cookie", "rtFa=" + UUID.randomUUID() + "; path=/; HttpOnly");
	}

	// ---- Office 365: discovery of the tenant's services and the realm of a sign-in name

	/** The seed's services, to a request with an access token (the sign-in is not checked here). */
	private Reply services(HttpExchange ex, String base) {
		String token = ex.getRequestHeaders().getFirst("Authorization");
		if (token == null || !token.matches("Bearer \\S+")) {
			return new Reply(401).body(TEXT, "Send an access token.");
		}
		StringJoiner list = new StringJoiner(",", "{\"value\":[", "]}");
		for (String[] s : site.services) {
			list.add("{\"capability\":\"" + s[0] + "\",\"serviceResourceId\":\"" + (s[1] != null ? s[1] : base) + "\"}");
		}
		return new Reply(200).body("application/json; charset=utf-8", list.toString());
	}

	/** A name of a Federated domain of the seed signs in at its STS (STSAuthURL); any other name is managed. */
	private Reply realm(HttpExchange ex, String base) {
		String query = ex.getRequestURI().getQuery();
		String login = query == null ? "" : query.replaceAll("(^|.*&)login=([^&]*).*", "$2");
		boolean federated = site.federated.contains(Site.lower(login.substring(login.indexOf('@') + 1)));
		return new Reply(200).body("text/xml; charset=utf-8", "<RealmInfo Success=\"true\"><State>4</State><UserState>1</UserState><Login>"
				+ Xml.esc(login) + "</Login><NameSpaceType>" + (federated ? "Federated</NameSpaceType><STSAuthURL>" + base + "/adfs/ls/</STSAuthURL>"
				: "Managed</NameSpaceType>") + "</RealmInfo>");
	}

	// ---- documents

	private Reply get(HttpExchange ex, String path) {
		Item it = site.item(path);
		if (it == null || it.content == null) {
			return new Reply(404).body(TEXT, "No document at " + path);
		}
		if (it.etag().equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			return new Reply(304).header("ETag", it.etag()).header("ResourceTag", it.resourceTag());
		}
		Reply reply = new Reply(200).header("ETag", it.etag()).header("ResourceTag", it.resourceTag());
		reply.header("Content-Type", "application/octet-stream").body = it.content;
		return reply;
	}

	/**
	 * Writes a document. "If: (<resource tag>)" must name its current version and
	 * "If-None-Match: *" wants no document there yet, else 412; a document checked out to someone
	 * else is refused with the extended error header.
	 */
	private Reply put(HttpExchange ex, String path, byte[] body, String user) {
		ListData l = site.libraryFor(path);
		if (l == null || !l.folderExists(path.substring(0, path.lastIndexOf('/'))) || l.byPath(path) != null && l.byPath(path).folder) {
			return new Reply(409).body(TEXT, "No document library folder for " + path);
		}
		Item it = l.byPath(path);
		String condition = ex.getRequestHeaders().getFirst("If");
		String oldTag = it == null ? null : it.resourceTag();
		if (it != null && "*".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			return new Reply(412).body(TEXT, "There is a document at " + path + " already.");
		}
		if (condition != null && (it == null || !condition.contains("<" + oldTag + ">"))) {
			return new Reply(412).body(TEXT, "The document is not at version " + condition + ".");
		}
		if (it != null && it.checkoutUser != null && !it.checkoutUser.equalsIgnoreCase(user)) {
			return new Reply(500).header("X-MSDAVEXT_Error",
					URLEncoder.encode("0x80070021; The document is checked out to " + it.checkoutUser + ".", StandardCharsets.UTF_8));
		}
		boolean created = it == null;
		if (created) {
			it = l.add(path, false, user);
		} else {
			it.touch(user);
		}
		it.content = body;
		l.log(created ? "Add" : "Update", it);
		Reply reply = new Reply(created ? 201 : 200);
		if (condition != null) {
			reply.header("ResourceTag", oldTag);
		}
		return reply.header("ResourceTag", it.resourceTag()).header("ETag", it.etag());
	}
}
