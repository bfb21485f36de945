/*
 * Part of a stand-in for a SharePoint server, for tests and local runs (not SharePoint's code):
 * the SOAP calls of the Webs, Lists, Views, search and spsearch services, done on the site kept
 * in memory and answered in the element and attribute names the client's parsers read.
 */
package sharepointstub;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import sharepointstub.Site.ContentType;
import sharepointstub.Site.Item;
import sharepointstub.Site.ListData;
import sharepointstub.Site.View;
import sharepointstub.Site.Web;

final class SoapCalls {
	static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";
	private static final String ROWSET = " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"";
	private static final String OK = "0x00000000";
	/** Names in UpdateListItems that are not stored as column values. */
	private static final Set<String> NOT_COLUMNS = Set.of("ID", "owshiddenversion", "FileRef", "FileLeafRef",
			"BaseName", "FSObjType", "FileDirRef", "Created", "Modified", "Author", "Editor", "UniqueId");

	/** The call could not be done; answered as a SOAP fault. */
	static final class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	/** One failed method of an UpdateListItems batch. */
	private static final class ItemError extends Exception {
		final String code;
		final Item item;

		ItemError(String code, String message, Item item) {
			super(message);
			this.code = code;
			this.item = item;
		}
	}

	private final Site site;

	SoapCalls(Site site) {
		this.site = site;
	}

	/** The content of soap:Body answering one call made on a web's service. */
	String answer(String service, String method, Element call, Web web, String base, String user) throws Fault {
		switch (service + "/" + method) {
			case "webs/GetWeb":
				return wrap(method, NS, "<GetWebResult>" + webElement(findWeb(web, Xml.text(call, "webUrl")), base) + "</GetWebResult>");
			case "webs/GetWebCollection": {
				StringBuilder sb = new StringBuilder("<GetWebCollectionResult><Webs>");
				for (Web w : web.webs) {
					sb.append("<Web Title=\"").append(Xml.esc(w.title)).append("\" Url=\"").append(Xml.esc(w.url(base))).append("\"/>");
				}
				return wrap(method, NS, sb + "</Webs></GetWebCollectionResult>");
			}
			case "webs/WebUrlFromPageUrl": {
				String page = Xml.text(call, "pageUrl");
				Web w = page == null ? null : site.webFor(pathOf(page));
				if (w == null) {
					throw new Fault("No web holds " + page);
				}
				return wrap(method, NS, "<WebUrlFromPageUrlResult>" + Xml.esc(w.url(base)) + "</WebUrlFromPageUrlResult>");
			}
			case "lists/GetListCollection": {
				StringBuilder sb = new StringBuilder("<GetListCollectionResult><Lists>");
				for (ListData l : web.lists) {
					sb.append(listElement(l, false));
				}
				return wrap(method, NS, sb + "</Lists></GetListCollectionResult>");
			}
			case "lists/GetList":
				return wrap(method, NS, "<GetListResult>" + listElement(list(web, call), true) + "</GetListResult>");
			case "lists/GetListContentTypes": {
				ListData l = list(web, call);
				StringBuilder sb = new StringBuilder("<GetListContentTypesResult><ContentTypes>");
				for (ContentType ct : l.contentTypes) {
					sb.append("<ContentType Name=\"").append(Xml.esc(ct.name)).append("\" ID=\"").append(Xml.esc(ct.id))
							.append("\" Description=\"").append(Xml.esc(ct.description)).append("\" Scope=\"").append(Xml.esc(l.root))
							.append("\" Version=\"0\"/>");
				}
				return wrap(method, NS, sb + "</ContentTypes></GetListContentTypesResult>");
			}
			case "lists/GetListContentType":
				return wrap(method, NS, "<GetListContentTypeResult>" + contentType(list(web, call), Xml.text(call, "contentTypeId"))
						+ "</GetListContentTypeResult>");
			case "lists/GetListItems":
				return wrap(method, NS, "<GetListItemsResult>" + listItems(list(web, call), call) + "</GetListItemsResult>");
			case "lists/GetListItemChangesSinceToken":
				return wrap(method, NS, "<GetListItemChangesSinceTokenResult>" + changes(list(web, call), call)
						+ "</GetListItemChangesSinceTokenResult>");
			case "lists/UpdateListItems":
				return wrap(method, NS, "<UpdateListItemsResult>" + update(list(web, call), call, user) + "</UpdateListItemsResult>");
			case "lists/CheckOutFile":
			case "lists/UndoCheckOut":
			case "lists/CheckInFile":
				return wrap(method, NS, "<" + method + "Result>" + checkOut(method, call, user) + "</" + method + "Result>");
			case "views/GetViewCollection": {
				StringBuilder sb = new StringBuilder("<GetViewCollectionResult><Views>");
				for (View v : list(web, call).views) {
					sb.append(viewElement(v, false));
				}
				return wrap(method, NS, sb + "</Views></GetViewCollectionResult>");
			}
			case "views/GetView": {
				ListData l = list(web, call);
				String name = Xml.text(call, "viewName");
				View v = name == null ? l.defaultView() : l.view(name);
				if (v == null) {
					throw new Fault("No view " + name + " in " + l.title);
				}
				return wrap(method, NS, "<GetViewResult>" + viewElement(v, true) + "</GetViewResult>");
			}
			case "search/Query":
			case "spsearch/Query":
				return wrap(method, "urn:Microsoft.Search", "<QueryResult>" + Xml.esc(search(call, base)) + "</QueryResult>");
			default:
				throw new Fault("No call " + method + " on " + service + ".asmx");
		}
	}

	private static String wrap(String method, String ns, String result) {
		return "<" + method + "Response xmlns=\"" + ns + "\">" + result + "</" + method + "Response>";
	}

	// ---- webs

	private Web findWeb(Web web, String url) throws Fault {
		Web w = url == null ? web : site.web(pathOf(url));
		if (w == null) {
			throw new Fault("No web at " + url);
		}
		return w;
	}

	private static String webElement(Web w, String base) {
		// Language is always 1033 and Theme always empty, whatever the seed holds, unlike
		// SharePoint, which reports each web's own language and theme.
		return "<Web Title=\"" + Xml.esc(w.title) + "\" Url=\"" + Xml.esc(w.url(base)) + "\" Description=\""
				+ Xml.esc(w.description) + "\" Language=\"1033\" Theme=\"\" Id=\"" + w.id + "\"/>";
	}

	// ---- lists, content types, views

	/** The list named by listName: its GUID, its title or its folder name. */
	private static ListData list(Web web, Element call) throws Fault {
		String name = Xml.text(call, "listName");
		for (ListData l : web.lists) {
			if (name != null && (strip(l.id).equalsIgnoreCase(strip(name)) || l.title.equalsIgnoreCase(name)
					|| l.root.substring(l.root.lastIndexOf('/') + 1).equalsIgnoreCase(name))) {
				return l;
			}
		}
		throw new Fault("No list " + name + " in " + web.title);
	}

	private static String strip(String guid) {
		return guid.replace("{", "").replace("}", "");
	}

	private static String listElement(ListData l, boolean withFields) {
		Map<String, String> a = new LinkedHashMap<>();
		a.put("ID", l.id);
		a.put("Name", l.id);
		a.put("Title", l.title);
		a.put("Description", l.description);
		a.put("DefaultViewUrl", l.defaultView().url);
		a.put("ImageUrl", "/_layouts/images/" + (l.isDocLib() ? "itdl.gif" : "itgen.gif"));
		a.put("BaseType", String.valueOf(l.baseType()));
		a.put("ServerTemplate", String.valueOf(l.template));
		a.put("ItemCount", String.valueOf(l.items.size()));
		// Hidden, versioning, minor versions, content approval and required check-out are fixed
		// values here, and the stub enforces none of them. They can only change through a
		// capitalised seed attribute on the List element, which is copied over them below.
		// SharePoint reports and applies each list's real settings.
		a.put("Hidden", "False");
		a.put("WebFullUrl", l.web.path.isEmpty() ? "/" : l.web.path);
		a.put("RootFolder", l.root);
		a.put("EnableAttachments", l.isDocLib() ? "False" : "True");
		a.put("EnableFolderCreation", l.isDocLib() ? "True" : "False");
		a.put("EnableVersioning", "False");
		a.put("EnableMinorVersion", "False");
		a.put("EnableModeration", "False");
		a.put("RequireCheckout", "False");
		a.put("ShowUser", "True");
		a.putAll(l.attrs);
		StringBuilder sb = new StringBuilder("<List");
		for (Map.Entry<String, String> e : a.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(Xml.esc(e.getValue())).append('"');
		}
		return withFields ? sb + "><Fields>" + String.join("", l.fields) + "</Fields></List>" : sb + "/>";
	}

	private static String contentType(ListData l, String id) throws Fault {
		for (ContentType ct : l.contentTypes) {
			if (ct.id.equalsIgnoreCase(id)) {
				return "<ContentType ID=\"" + Xml.esc(ct.id) + "\" Name=\"" + Xml.esc(ct.name) + "\" Group=\"" + Xml.esc(ct.group)
						+ "\" Description=\"" + Xml.esc(ct.description) + "\" Version=\"0\"><Fields>" + String.join("", l.fields)
						+ "</Fields>" + (ct.documents.isEmpty() ? "" : "<XmlDocuments>" + ct.documents + "</XmlDocuments>")
						+ "</ContentType>";
			}
		}
		throw new Fault("No content type " + id + " in " + l.title);
	}

	private static String viewElement(View v, boolean full) {
		StringBuilder sb = new StringBuilder("<View Name=\"").append(v.id).append("\" DisplayName=\"").append(Xml.esc(v.name))
				.append("\" Url=\"").append(Xml.esc(v.url)).append("\" Type=\"HTML\"");
		sb.append(v.isDefault ? " DefaultView=\"TRUE\"" : "").append(v.hidden ? " Hidden=\"TRUE\"" : "");
		if (v.contentType != null) {
			sb.append(" DefaultViewForContentType=\"TRUE\" ContentTypeID=\"").append(Xml.esc(v.contentType)).append('"');
		}
		if (!full) {
			return sb.append("/>").toString();
		}
		sb.append("><Query>");
		if (v.orderBy != null) {
			sb.append("<OrderBy><FieldRef Name=\"").append(Xml.esc(v.orderBy)).append("\" Ascending=\"")
					.append(v.ascending ? "TRUE" : "FALSE").append("\"/></OrderBy>");
		}
		sb.append("</Query><ViewFields>");
		for (String f : v.fields) {
			sb.append("<FieldRef Name=\"").append(Xml.esc(f.trim())).append("\"/>");
		}
		return sb.append("</ViewFields><RowLimit Paged=\"TRUE\">").append(v.rowLimit).append("</RowLimit></View>").toString();
	}

	// ---- items

	private String listItems(ListData l, Element call) throws Fault {
		String viewName = Xml.text(call, "viewName");
		View v = viewName == null ? l.defaultView() : l.view(viewName);
		if (v == null) {
			throw new Fault("No view " + viewName + " in " + l.title);
		}
		Element options = Xml.first(call, "QueryOptions");
		String folder = Xml.text(options, "Folder");
		String scope = Site.or(Xml.attr(Xml.first(options, "ViewAttributes"), "Scope"), "Default");
		List<Item> rows = select(l, folder == null ? l.root : folderPath(l, folder), scope);
		Element query = Xml.first(call, "Query");
		// Only Eq conditions are applied, and they all must match. Other CAML operators such as
		// Neq, Gt, Lt or Contains are ignored, so they filter nothing, unlike SharePoint, which
		// evaluates them.
		for (Element eq : Xml.all(Xml.first(query, "Where"), "Eq")) {
			String name = Xml.first(eq, "FieldRef").getAttribute("Name");
			String wanted = Xml.first(eq, "Value").getTextContent().trim();
			boolean isPath = name.equals("FileRef") || name.equals("FileDirRef");
			rows.removeIf(it -> !value(it, name).equalsIgnoreCase(isPath && wanted.startsWith("/") ? wanted.substring(1) : wanted));
		}
		List<Element> order = Xml.all(Xml.first(query, "OrderBy"), "FieldRef");
		Comparator<Item> sort = null;
		for (Element ref : order) {
			sort = then(sort, ref.getAttribute("Name"), !"FALSE".equalsIgnoreCase(ref.getAttribute("Ascending")));
		}
		if (order.isEmpty() && v.orderBy != null) {
			sort = then(null, v.orderBy, v.ascending);
		}
		if (sort != null) {
			rows.sort(sort);
		}
		return "<listitems" + ROWSET + ">" + page(l, rows, paging(options), limit(call, v.rowLimit)) + "</listitems>";
	}

	private String changes(ListData l, Element call) {
		String token = Xml.text(call, "changeToken");
		Long since = token == null ? null : l.since(token);
		StringBuilder sb = new StringBuilder("<listitems" + ROWSET + "><Changes LastChangeToken=\"" + Xml.esc(l.token()) + "\">");
		if (token != null && since == null) {
			return sb + "<Id ChangeType=\"InvalidToken\"/></Changes></listitems>";
		}
		List<Item> rows;
		if (since == null) {
			sb.append(listElement(l, true));
			rows = select(l, l.root, "RecursiveAll");
		} else {
			Set<Integer> changed = new LinkedHashSet<>();
			for (Site.Change c : l.changes) {
				if (c.number > since && c.type.equals("Delete")) {
					// Only Delete and InvalidToken are ever reported by change type. Adds,
					// renames, moves and check-outs all come back as plain changed rows.
					// SharePoint also reports change types such as Rename, MoveAway and Restore.
					sb.append("<Id ChangeType=\"Delete\">").append(c.itemId).append("</Id>");
				} else if (c.number > since) {
					changed.add(c.itemId);
				}
			}
			rows = new ArrayList<>();
			for (Item it : l.items) {
				if (changed.contains(it.id)) {
					rows.add(it);
				}
			}
		}
		Element options = Xml.first(call, "QueryOptions");
		return sb + "</Changes>" + page(l, rows, paging(options), limit(call, 100)) + "</listitems>";
	}

	private static Comparator<Item> then(Comparator<Item> first, String field, boolean ascending) {
		Comparator<Item> c = (a, b) -> compare(value(a, field), value(b, field));
		c = ascending ? c : c.reversed();
		return first == null ? c : first.thenComparing(c);
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static List<Item> select(ListData l, String folder, String scope) {
		List<Item> rows = new ArrayList<>();
		for (Item it : l.items) {
			boolean below = Site.lower(it.path).startsWith(Site.lower(folder) + "/");
			if ("RecursiveAll".equalsIgnoreCase(scope) ? below
					: "Recursive".equalsIgnoreCase(scope) ? below && !it.folder : it.parent().equalsIgnoreCase(folder)) {
				rows.add(it);
			}
		}
		return rows;
	}

	/** A folder given by URL, server-relative path or path inside the list. */
	private static String folderPath(ListData l, String folder) {
		String p = pathOf(folder);
		return p.equalsIgnoreCase(l.root) || Site.lower(p).startsWith(Site.lower(l.root) + "/") ? p : l.root + p;
	}

	private static String paging(Element options) {
		return Xml.attr(Xml.first(options, "Paging"), "ListItemCollectionPositionNext");
	}

	private static int limit(Element call, int fallback) {
		try {
			int n = Integer.parseInt(Site.or(Xml.text(call, "rowLimit"), "0"));
			return n > 0 ? n : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** rs:data with one page of rows, starting after the item a paging token names. */
	private static String page(ListData l, List<Item> rows, String position, int limit) {
		int start = 0;
		Matcher m = Pattern.compile("p_ID=(\\d+)").matcher(position == null ? "" : position);
		if (m.find()) {
			int after = Integer.parseInt(m.group(1));
			start = rows.size();
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).id == after) {
					start = i + 1;
					break;
				}
			}
		}
		int end = Math.min(rows.size(), start + limit);
		StringBuilder sb = new StringBuilder("<rs:data ItemCount=\"" + (end - start) + "\"");
		if (end < rows.size()) {
			sb.append(" ListItemCollectionPositionNext=\"").append(Xml.esc("Paged=TRUE&p_ID=" + rows.get(end - 1).id)).append('"');
		}
		sb.append('>');
		for (Item it : rows.subList(start, end)) {
			sb.append(row(l, it));
		}
		return sb.append("</rs:data>").toString();
	}

	/** A column value as queries compare and sort it. */
	private static String value(Item it, String name) {
		switch (name) {
			case "ID": return String.valueOf(it.id);
			case "FileRef": return it.path.substring(1);
			case "FileDirRef": return it.parent().substring(1);
			case "FileLeafRef":
			case "LinkFilename": return it.name();
			case "FSObjType": return it.folder ? "1" : "0";
			case "Created": return Site.iso(it.created);
			case "Modified": return Site.iso(it.modified);
			case "Author": return it.author;
			case "Editor": return it.editor;
			case "owshiddenversion": return String.valueOf(it.version);
			case "CheckoutUser": return Site.or(it.checkoutUser, "");
			default: return Site.or(it.fields.get(name), "");
		}
	}

	private static String row(ListData l, Item it) {
		String id = it.id + ";#";
		Map<String, String> a = new LinkedHashMap<>();
		a.put("ows_ID", String.valueOf(it.id));
		for (Map.Entry<String, String> f : it.fields.entrySet()) {
			a.put("ows_" + f.getKey(), f.getValue());
		}
		a.put("ows_FileRef", id + value(it, "FileRef"));
		a.put("ows_FileLeafRef", id + it.name());
		a.put("ows_FileDirRef", id + value(it, "FileDirRef"));
		a.put("ows_FSObjType", id + (it.folder ? "1" : "0"));
		a.put("ows_Created", Site.iso(it.created));
		a.put("ows_Modified", Site.iso(it.modified));
		// Every user is given lookup ID 1, so Author and Editor read "1;#name" whoever the user
		// is. SharePoint uses each user's own ID from the site's user list.
		a.put("ows_Author", "1;#" + it.author);
		a.put("ows_Editor", "1;#" + it.editor);
		a.put("ows_UniqueId", id + it.uniqueId);
		a.put("ows_owshiddenversion", String.valueOf(it.version));
		a.put("ows__UIVersionString", it.version + ".0");
		a.put("ows_ServerUrl", it.path);
		if (l.isDocLib()) {
			a.put("ows_LinkFilename", it.name());
		}
		if (it.folder) {
			int files = 0, folders = 0;
			for (Item child : l.items) {
				if (child.parent().equalsIgnoreCase(it.path)) {
					files += child.folder ? 0 : 1;
					folders += child.folder ? 1 : 0;
				}
			}
			a.put("ows_ItemChildCount", id + files);
			a.put("ows_FolderChildCount", id + folders);
		}
		if (it.content != null) {
			a.put("ows_DocIcon", extension(it.name()));
			a.put("ows_FileSizeDisplay", String.valueOf(it.content.length));
			a.put("ows_File_x0020_Size", id + it.content.length);
		}
		if (it.checkoutUser != null) {
			a.put("ows_CheckoutUser", "1;#" + it.checkoutUser);
		}
		StringBuilder sb = new StringBuilder("<z:row");
		for (Map.Entry<String, String> e : a.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(Xml.esc(e.getValue())).append('"');
		}
		return sb.append("/>").toString();
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : Site.lower(name.substring(dot + 1));
	}

	// ---- changes to items

	private static String update(ListData l, Element call, String user) {
		Element batch = Xml.first(call, "Batch");
		String rootFolder = Xml.attr(batch, "RootFolder");
		boolean stopOnError = "Return".equalsIgnoreCase(Xml.attr(batch, "OnError"));
		StringBuilder sb = new StringBuilder("<Results xmlns:z=\"#RowsetSchema\">");
		for (Element method : Xml.children(batch, "Method")) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (Element f : Xml.children(method, "Field")) {
				fields.put(f.getAttribute("Name"), f.getTextContent());
			}
			String cmd = method.getAttribute("Cmd");
			String code = OK, text = null;
			Item it;
			try {
				it = apply(l, cmd, fields, rootFolder, user);
			} catch (ItemError e) {
				it = e.item;
				code = e.code;
				text = e.getMessage();
			}
			sb.append("<Result ID=\"").append(Xml.esc(method.getAttribute("ID") + "," + cmd)).append("\"><ErrorCode>").append(code)
					.append("</ErrorCode>");
			if (text != null) {
				sb.append("<ErrorText>").append(Xml.esc(text)).append("</ErrorText>");
			}
			sb.append(it == null ? "" : row(l, it)).append("</Result>");
			if (text != null && stopOnError) {
				break;
			}
		}
		return sb.append("</Results>").toString();
	}

	/** Does one New, Update or Delete; the item it leaves (none after a delete). */
	private static Item apply(ListData l, String cmd, Map<String, String> f, String rootFolder, String user) throws ItemError {
		if (cmd.equals("New")) {
			boolean folder = "1".equals(f.get("FSObjType"));
			String parent = rootFolder == null ? l.root : folderPath(l, rootFolder);
			if (!l.folderExists(parent)) {
				throw new ItemError("0x81020030", "The folder " + parent + " does not exist.", null);
			}
			String name = l.nextId + "_.000";
			if (folder) {
				String ref = f.get("FileRef");
				name = firstOf(f.get("BaseName"), f.get("FileLeafRef"), ref == null ? null : ref.substring(ref.lastIndexOf('/') + 1),
						f.get("Title"));
				if (name == null) {
					throw new ItemError("0x80070057", "A new folder needs a name.", null);
				}
				if (l.byPath(parent + "/" + name) != null) {
					throw new ItemError("0x8107090d", "An item named " + name + " is in " + parent + " already.", null);
				}
			} else if (l.isDocLib()) {
				throw new ItemError("0x80070057", "Documents are added by uploading them.", null);
			}
			Item it = l.add(parent + "/" + name, folder, user);
			store(it, f);
			l.log("Add", it);
			return it;
		}
		Item it = l.byId(f.get("ID"));
		if (it == null) {
			throw new ItemError("0x81020016", "Item " + f.get("ID") + " does not exist; it may have been deleted.", null);
		}
		if (cmd.equals("Delete")) {
			l.delete(it);
			return null;
		}
		if (!cmd.equals("Update")) {
			throw new ItemError("0x80070057", "Unknown command " + cmd + ".", null);
		}
		String seen = f.get("owshiddenversion");
		if (seen != null && !seen.trim().equals(String.valueOf(it.version))) {
			throw new ItemError("0x81020015", "Item " + it.id + " was changed since version " + seen + " was read.", it);
		}
		String name = f.get("FileLeafRef");
		if (name == null && f.get("BaseName") != null) {
			name = f.get("BaseName") + (it.folder || extension(it.name()).isEmpty() ? "" : it.name().substring(it.name().lastIndexOf('.')));
		}
		if (name != null && !name.equals(it.name()) && (l.isDocLib() || it.folder)) {
			Item other = l.byPath(it.parent() + "/" + name);
			if (other != null && other != it) {
				throw new ItemError("0x8107090d", "An item named " + name + " is in " + it.parent() + " already.", null);
			}
			l.rename(it, name);
		}
		store(it, f);
		it.touch(user);
		l.log("Update", it);
		return it;
	}

	private static void store(Item it, Map<String, String> f) {
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (!NOT_COLUMNS.contains(e.getKey())) {
				it.fields.put(e.getKey(), e.getValue());
			}
		}
	}

	private static String firstOf(String... values) {
		for (String v : values) {
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return null;
	}

	private String checkOut(String method, Element call, String user) throws Fault {
		String url = Xml.text(call, "pageUrl");
		Item it = url == null ? null : site.item(pathOf(url));
		if (it == null || it.folder) {
			throw new Fault("No document at " + url);
		}
		if (it.checkoutUser != null && !it.checkoutUser.equalsIgnoreCase(user)) {
			throw new Fault("The document is checked out to " + it.checkoutUser + ".");
		}
		if (method.equals("CheckOutFile")) {
			it.checkoutUser = user;
		} else if (it.checkoutUser == null) {
			throw new Fault("The document is not checked out.");
		} else {
			it.checkoutUser = null;
			String comment = Xml.text(call, "comment");
			if (method.equals("CheckInFile") && comment != null) {
				it.fields.put("_CheckinComment", comment);
			}
		}
		it.list.log("Update", it);
		return "true";
	}

	// ---- search

	/** The ResponsePacket for a QueryPacket: the items under the Site: URL whose text holds every word. */
	private String search(Element call, String base) throws Fault {
		Element packet;
		try {
			packet = Xml.parse(Site.or(Xml.text(call, "queryXml"), "")).getDocumentElement();
		} catch (Exception e) {
			throw new Fault("The queryXml is no QueryPacket: " + e.getMessage());
		}
		String text = Site.or(Xml.text(packet, "QueryText"), "");
		String scope = "";
		Matcher m = Pattern.compile("Site:\"([^\"]*)\"").matcher(text);
		if (m.find()) {
			scope = pathOf(m.group(1));
			text = text.substring(0, m.start()) + text.substring(m.end());
		}
		List<String> words = new ArrayList<>();
		for (String w : Site.lower(text.replace("\"", " ")).split("\\s+")) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		List<Item> hits = new ArrayList<>();
		// Every web's lists are searched straight from memory, with no permission check and no
		// crawl, so a change shows up at once. SharePoint search returns only what the caller may
		// read, from an index that lags behind edits until the next crawl.
		for (Web w : site.allWebs()) {
			for (ListData l : w.lists) {
				for (Item it : l.items) {
					// Words match as lowercase substrings anywhere in the name, the column values
					// and the UTF-8 content, including inside longer words, with no stemming and
					// no phrase matching. For example, "port" hits "Report.docx". SharePoint
					// matches whole indexed terms.
					String all = Site.lower(it.name() + " " + String.join(" ", it.fields.values()) + " "
							+ (it.content == null ? "" : new String(it.content, StandardCharsets.UTF_8)));
					boolean inScope = scope.isEmpty() || it.path.equalsIgnoreCase(scope) || Site.lower(it.path).startsWith(Site.lower(scope) + "/");
					if (inScope && !words.isEmpty() && words.stream().allMatch(all::contains)) {
						hits.add(it);
					}
				}
			}
		}
		int startAt = Math.max(1, number(Xml.text(packet, "StartAt"), 1));
		int from = Math.min(hits.size(), startAt - 1);
		int to = Math.min(hits.size(), from + number(Xml.text(packet, "Count"), 10));
		List<String> wanted = new ArrayList<>();
		for (Element p : Xml.all(Xml.first(packet, "Properties"), "Property")) {
			wanted.add(p.getAttribute("name"));
		}
		StringBuilder sb = new StringBuilder("<ResponsePacket xmlns=\"urn:Microsoft.Search.Response\"><Response><Range><StartAt>")
				.append(startAt).append("</StartAt><Count>").append(to - from).append("</Count><TotalAvailable>").append(hits.size())
				.append("</TotalAvailable><Results>");
		for (Item it : hits.subList(from, to)) {
			sb.append(document(it, base, wanted));
		}
		String status = words.isEmpty() ? "ERROR_NO_QUERY" : hits.isEmpty() ? "ERROR_NO_RESULTS_FOUND" : "SUCCESS";
		return sb.append("</Results></Range><Status>").append(status).append("</Status></Response></ResponsePacket>").toString();
	}

	private static String document(Item it, String base, List<String> wanted) {
		ListData l = it.list;
		String url = it.content != null || it.folder ? base + encodePath(it.path)
				: base + encodePath(l.root + (l.isDocLib() ? "/Forms" : "") + "/DispForm.aspx") + "?ID=" + it.id;
		Map<String, String> p = new LinkedHashMap<>();
		p.put("Title", Site.or(it.fields.get("Title"), it.name()));
		p.put("Path", url);
		p.put("Write", Site.iso(it.modified));
		// Every hit gets the same Rank and hits keep their order in memory: web, then list, then
		// item. SharePoint search ranks results by relevance.
		p.put("Rank", "1000");
		p.put("Size", String.valueOf(it.content == null ? 0 : it.content.length));
		p.put("ContentClass", contentClass(l));
		p.put("Author", it.author);
		p.put("IsDocument", it.content != null ? "True" : "False");
		p.put("FileExtension", it.content != null ? extension(it.name()) : "");
		StringBuilder sb = new StringBuilder("<Document xmlns=\"urn:Microsoft.Search.Response.Document\"><Title>")
				.append(Xml.esc(p.get("Title"))).append("</Title><Action><LinkUrl>").append(Xml.esc(url))
				.append("</LinkUrl></Action><Properties xmlns=\"urn:Microsoft.Search.Response.Document.Document\">");
		for (String name : wanted.isEmpty() ? new ArrayList<>(p.keySet()) : wanted) {
			String value = p.containsKey(name) ? p.get(name) : it.fields.get(name);
			if (value != null && !value.isEmpty()) {
				sb.append("<Property><Name>").append(Xml.esc(name)).append("</Name><Type>String</Type><Value>").append(Xml.esc(value))
						.append("</Value></Property>");
			}
		}
		return sb.append("</Properties></Document>").toString();
	}

	private static String contentClass(ListData l) {
		if (l.isDocLib()) {
			return "STS_ListItem_DocumentLibrary";
		}
		List<Integer> templates = Arrays.asList(100, 103, 104, 105, 106, 107, 108);
		List<String> names = Arrays.asList("GenericList", "Links", "Announcements", "Contacts", "Events", "Tasks", "DiscussionBoard");
		int i = templates.indexOf(l.template);
		return i < 0 ? "STS_ListItem" : "STS_ListItem_" + names.get(i);
	}

	private static int number(String text, int fallback) {
		try {
			return text == null ? fallback : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---- URLs

	/** The server-relative path of an absolute URL or a path, percent-decoded. */
	static String pathOf(String url) {
		String p = url.trim();
		int scheme = p.indexOf("://");
		if (scheme >= 0) {
			int slash = p.indexOf('/', scheme + 3);
			p = slash < 0 ? "" : p.substring(slash);
		}
		int query = p.indexOf('?');
		p = query < 0 ? p : p.substring(0, query);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < p.length(); ) {
			if (p.charAt(i) == '%' && i + 2 < p.length()) {
				out.write(Integer.parseInt(p.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				int next = p.indexOf('%', i + 1);
				next = next < 0 ? p.length() : next;
				out.writeBytes(p.substring(i, next).getBytes(StandardCharsets.UTF_8));
				i = next;
			}
		}
		return Site.normalize(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	static String encodePath(String path) {
		try {
			return new URI(null, null, path, null).getRawPath();
		} catch (Exception e) {
			return path.replace(" ", "%20");
		}
	}
}
