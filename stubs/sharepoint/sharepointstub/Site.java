/*
 * Part of a stand-in for a SharePoint server, for tests and local runs (not SharePoint's code):
 * the site it keeps in memory - webs, lists with their fields, content types and views, items,
 * folders and documents, and each list's change log - loaded from a seed file (see
 * stubs/sharepoint/example-site.xml for the format).
 */
package sharepointstub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Site {
	/** Top webs of the site collections, each with its own sign-in. */
	final List<Web> sites = new ArrayList<>();
	private final Map<String, Web> webs = new LinkedHashMap<>();
	/** Office 365 services the discovery endpoint lists: capability, serviceResourceId (null: the server's URL). */
	final List<String[]> services = new ArrayList<>();
	/** Sign-in domains whose users the realm check names federated (signing in at their own STS). */
	final List<String> federated = new ArrayList<>();
	/** Raised by every change of any list; change tokens carry it. */
	long changeNumber;

	static final class Web {
		String path, title, description;
		/**
		 * GUIDs for webs, lists, views and items come from UUID.randomUUID each time the seed is
		 * loaded, so they change on every start, unlike SharePoint, where an object keeps its GUID
		 * for its whole life.
		 */
		final String id = guid();
		Web parent, top;
		final List<Web> webs = new ArrayList<>();
		final List<ListData> lists = new ArrayList<>();
		/** Sign-in of a site collection (kept on its top web): none, windows, forms or online. */
		String auth = "none", user, password;
		/** Forms and online sign-in: cookie value (.ASPXAUTH, FedAuth) to user name. */
		final Map<String, String> sessions = new HashMap<>();

		String url(String base) {
			return base + (path.isEmpty() ? "/" : path);
		}

		boolean contains(String p) {
			return p.equalsIgnoreCase(path) || lower(p).startsWith(lower(path) + "/");
		}

		String defaultUser() {
			return top.user != null ? top.user : "System Account";
		}
	}

	static final class ContentType {
		String id, name, description = "", group = "";
		/** Seed markup handed back inside XmlDocuments (e.g. FormUrls). */
		String documents = "";
	}

	static final class View {
		final String id = guid();
		String name, url, orderBy, contentType;
		boolean ascending = true, isDefault, hidden;
		List<String> fields;
		int rowLimit = 100;
	}

	static final class Change {
		final long number;
		final String type;
		final int itemId;

		Change(long number, String type, int itemId) {
			this.number = number;
			this.type = type;
			this.itemId = itemId;
		}
	}

	static final class Item {
		ListData list;
		int id;
		boolean folder;
		/** Server-relative, with a leading slash. */
		String path;
		final String uniqueId = guid();
		/** Column values by internal name (ContentTypeId included). */
		final Map<String, String> fields = new LinkedHashMap<>();
		int version = 1;
		byte[] content;
		String checkoutUser, author, editor;
		long created, modified;

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		String parent() {
			return path.substring(0, path.lastIndexOf('/'));
		}

		String resourceTag() {
			return "rt:" + uniqueId.substring(1, 37) + "@" + String.format("%011d", version);
		}

		String etag() {
			return "\"" + uniqueId + "," + version + "\"";
		}

		void touch(String user) {
			version++;
			modified = now();
			editor = user;
		}
	}

	static final class ListData {
		private static final List<Integer> DOC_LIBS = Arrays.asList(101, 109, 115, 119, 850, 851);
		final Site site;
		final Web web;
		final String id = guid();
		String title, description, root;
		int template;
		/** Capitalised seed attributes, written over the List element's own. */
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<String> fields = new ArrayList<>();
		final List<ContentType> contentTypes = new ArrayList<>();
		final List<View> views = new ArrayList<>();
		final List<Item> items = new ArrayList<>();
		final List<Change> changes = new ArrayList<>();
		int nextId = 1;

		ListData(Site site, Web web) {
			this.site = site;
			this.web = web;
		}

		boolean isDocLib() {
			return DOC_LIBS.contains(template);
		}

		int baseType() {
			return isDocLib() ? 1 : template == 108 ? 3 : template == 102 ? 4 : template == 1100 ? 5 : 0;
		}

		View defaultView() {
			for (View v : views) {
				if (v.isDefault) {
					return v;
				}
			}
			return views.get(0);
		}

		View view(String name) {
			for (View v : views) {
				if (v.id.equalsIgnoreCase(name) || v.name.equalsIgnoreCase(name)) {
					return v;
				}
			}
			return null;
		}

		String token() {
			return "1;3;" + id + ";" + site.changeNumber;
		}

		/** The change number a token of this list stands for, or null when it is not one of ours. */
		Long since(String token) {
			String[] parts = token.split(";");
			try {
				long n = Long.parseLong(parts[parts.length - 1]);
				return parts.length == 4 && parts[2].equalsIgnoreCase(id) && n >= 0 && n <= site.changeNumber ? n : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		String contentTypeFor(boolean folder) {
			for (ContentType ct : contentTypes) {
				if (ct.id.startsWith("0x0120") == folder) {
					return ct.id;
				}
			}
			return folder ? "0x0120" : "0x01";
		}

		Item add(String path, boolean folder, String user) {
			Item it = new Item();
			it.list = this;
			it.id = nextId++;
			it.folder = folder;
			it.path = path;
			it.created = it.modified = now();
			it.author = it.editor = user;
			it.fields.put("ContentTypeId", contentTypeFor(folder));
			items.add(it);
			return it;
		}

		Item byId(String id) {
			for (Item it : items) {
				if (String.valueOf(it.id).equals(id)) {
					return it;
				}
			}
			return null;
		}

		Item byPath(String path) {
			for (Item it : items) {
				if (it.path.equalsIgnoreCase(path)) {
					return it;
				}
			}
			return null;
		}

		boolean folderExists(String path) {
			Item it = byPath(path);
			return path.equalsIgnoreCase(root) || it != null && it.folder;
		}

		/** Items below a folder, at any depth. */
		List<Item> under(String folder) {
			List<Item> result = new ArrayList<>();
			for (Item it : items) {
				if (lower(it.path).startsWith(lower(folder) + "/")) {
					result.add(it);
				}
			}
			return result;
		}

		void log(String type, Item it) {
			changes.add(new Change(++site.changeNumber, type, it.id));
		}

		/**
		 * The item and everything below it are removed outright and cannot be restored, unlike
		 * SharePoint, where a deleted item goes to the recycle bin when the bin is turned on.
		 */
		void delete(Item it) {
			List<Item> gone = under(it.path);
			gone.add(it);
			for (Item g : gone) {
				items.remove(g);
				log("Delete", g);
			}
		}

		/** Renames an item; a folder's contents move with it. */
		void rename(Item it, String name) {
			String old = it.path;
			for (Item child : under(old)) {
				child.path = it.parent() + "/" + name + child.path.substring(old.length());
				log("Update", child);
			}
			it.path = it.parent() + "/" + name;
		}
	}

	static Site load(InputStream seed) throws Exception {
		Site site = new Site();
		Element root = Xml.parse(seed).getDocumentElement();
		for (Element e : Xml.children(root, "Site")) {
			site.sites.add(site.readWeb(e, null, normalize(e.getAttribute("url"))));
		}
		for (Element e : Xml.children(root, "Service")) {
			site.services.add(new String[] {e.getAttribute("capability"), e.hasAttribute("resourceId") ? e.getAttribute("resourceId") : null});
		}
		for (Element e : Xml.children(root, "Federated")) {
			site.federated.add(lower(e.getAttribute("domain")));
		}
		if (site.sites.isEmpty()) {
			throw new IllegalArgumentException("the seed has no Site element");
		}
		return site;
	}

	/** The web at exactly this server-relative path. */
	Web web(String path) {
		return webs.get(lower(normalize(path)));
	}

	/** The deepest web holding this server-relative path. */
	Web webFor(String path) {
		Web best = null;
		for (Web w : webs.values()) {
			if (w.contains(path) && (best == null || w.path.length() > best.path.length())) {
				best = w;
			}
		}
		return best;
	}

	Iterable<Web> allWebs() {
		return webs.values();
	}

	/** The item (document or folder) at a server-relative path, or null. */
	Item item(String path) {
		Web w = webFor(path);
		for (ListData l : w == null ? new ArrayList<ListData>() : w.lists) {
			Item it = l.byPath(path);
			if (it != null) {
				return it;
			}
		}
		return null;
	}

	/** The document library whose root folder holds this path, or null. */
	ListData libraryFor(String path) {
		Web w = webFor(path);
		for (ListData l : w == null ? new ArrayList<ListData>() : w.lists) {
			if (l.isDocLib() && lower(path).startsWith(lower(l.root) + "/")) {
				return l;
			}
		}
		return null;
	}

	private Web readWeb(Element e, Web parent, String path) {
		Web w = new Web();
		w.path = path;
		w.parent = parent;
		w.top = parent == null ? w : parent.top;
		w.title = or(Xml.attr(e, "title"), path.isEmpty() ? "Home" : path.substring(path.lastIndexOf('/') + 1));
		w.description = or(Xml.attr(e, "description"), "");
		if (parent == null) {
			w.auth = lower(or(Xml.attr(e, "auth"), "none"));
			w.user = Xml.attr(e, "user");
			w.password = Xml.attr(e, "password");
		}
		if (webs.put(lower(path), w) != null) {
			throw new IllegalArgumentException("two webs at " + path);
		}
		for (Element c : Xml.children(e, null)) {
			if (c.getTagName().equals("Web")) {
				w.webs.add(readWeb(c, w, path + normalize(c.getAttribute("url"))));
			} else if (c.getTagName().equals("List")) {
				w.lists.add(readList(c, w));
			}
		}
		return w;
	}

	private ListData readList(Element e, Web w) {
		ListData l = new ListData(this, w);
		l.title = e.getAttribute("title");
		l.template = Integer.parseInt(or(Xml.attr(e, "template"), "100"));
		l.description = or(Xml.attr(e, "description"), "");
		l.root = w.path + normalize(or(Xml.attr(e, "url"), l.isDocLib() ? l.title : "Lists/" + l.title.replace(" ", "")));
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (Character.isUpperCase(a.getNodeName().charAt(0))) {
				l.attrs.put(a.getNodeName(), a.getNodeValue());
			}
		}
		addBuiltInFields(l);
		for (Element c : Xml.children(e, null)) {
			if (c.getTagName().equals("Field")) {
				l.fields.add(Xml.serialize(c));
			} else if (c.getTagName().equals("ContentType")) {
				ContentType ct = new ContentType();
				ct.id = c.getAttribute("id");
				ct.name = c.getAttribute("name");
				ct.description = or(Xml.attr(c, "description"), "");
				ct.group = or(Xml.attr(c, "group"), "");
				for (Element doc : Xml.children(c, null)) {
					ct.documents += "<XmlDocument>" + Xml.serialize(doc) + "</XmlDocument>";
				}
				l.contentTypes.add(ct);
			} else if (c.getTagName().equals("View")) {
				l.views.add(readView(l, c));
			}
		}
		if (l.contentTypes.isEmpty()) {
			addDefaultContentTypes(l);
		}
		if (l.views.isEmpty()) {
			View v = new View();
			v.name = "All Items";
			v.isDefault = true;
			v.url = l.root + (l.isDocLib() ? "/Forms/AllItems.aspx" : "/AllItems.aspx");
			v.fields = l.isDocLib() ? Arrays.asList("DocIcon", "LinkFilename", "Modified", "Editor")
					: Arrays.asList("Title", "Modified", "Editor");
			l.views.add(v);
		}
		readContent(l, e, l.root, w.defaultUser());
		return l;
	}

	private static View readView(ListData l, Element c) {
		View v = new View();
		v.name = c.getAttribute("name");
		v.url = l.root + (l.isDocLib() ? "/Forms/" : "/") + v.name.replace(" ", "") + ".aspx";
		v.orderBy = Xml.attr(c, "orderBy");
		v.ascending = !"false".equalsIgnoreCase(c.getAttribute("ascending"));
		v.isDefault = "true".equalsIgnoreCase(c.getAttribute("default"));
		v.hidden = "true".equalsIgnoreCase(c.getAttribute("hidden"));
		v.contentType = Xml.attr(c, "contentType");
		v.fields = Arrays.asList(or(Xml.attr(c, "fields"), "Title").split(","));
		v.rowLimit = Integer.parseInt(or(Xml.attr(c, "rowLimit"), "100"));
		return v;
	}

	/** Folder, File and Item elements; every attribute but name is a column value. */
	private void readContent(ListData l, Element e, String folder, String user) {
		for (Element c : Xml.children(e, null)) {
			String tag = c.getTagName();
			if (!tag.equals("Folder") && !tag.equals("File") && !tag.equals("Item")) {
				continue;
			}
			String path = folder + "/" + (tag.equals("Item") ? l.nextId + "_.000" : c.getAttribute("name"));
			Item it = l.add(path, tag.equals("Folder"), user);
			NamedNodeMap attributes = c.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node a = attributes.item(i);
				if (!a.getNodeName().equals("name")) {
					it.fields.put(a.getNodeName(), a.getNodeValue());
				}
			}
			if (tag.equals("File")) {
				it.content = c.getTextContent().getBytes(StandardCharsets.UTF_8);
			} else if (tag.equals("Folder")) {
				readContent(l, c, path, user);
			}
		}
	}

	/** Name, Type, DisplayName and further attributes of the columns every list has. */
	private static final String[][] FIELDS = {
			{"ID", "Counter", "ID", " ReadOnly=\"TRUE\""},
			{"ContentTypeId", "ContentTypeId", "Content Type ID", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"Title", "Text", "Title", ""},
			{"Modified", "DateTime", "Modified", " ReadOnly=\"TRUE\""},
			{"Created", "DateTime", "Created", " ReadOnly=\"TRUE\""},
			{"Author", "User", "Created By", " ReadOnly=\"TRUE\""},
			{"Editor", "User", "Modified By", " ReadOnly=\"TRUE\""},
			{"owshiddenversion", "Integer", "owshiddenversion", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"FileRef", "Lookup", "URL Path", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"FileDirRef", "Lookup", "Path", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"FSObjType", "Lookup", "Item Type", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"UniqueId", "Lookup", "Unique Id", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
			{"_UIVersionString", "Text", "Version", " ReadOnly=\"TRUE\""},
	};
	private static final String[][] DOC_FIELDS = {
			{"FileLeafRef", "File", "Name", " Required=\"TRUE\""},
			{"CheckoutUser", "User", "Checked Out To", " ReadOnly=\"TRUE\""},
			{"DocIcon", "Computed", "Type", " ReadOnly=\"TRUE\""},
			{"LinkFilename", "Computed", "Name", " ReadOnly=\"TRUE\""},
			{"FileSizeDisplay", "Computed", "File Size", " ReadOnly=\"TRUE\""},
	};
	private static final String[][] LIST_FIELDS = {
			{"FileLeafRef", "File", "Name", " ReadOnly=\"TRUE\" Hidden=\"TRUE\""},
	};

	private static void addBuiltInFields(ListData l) {
		List<String[]> all = new ArrayList<>(Arrays.asList(FIELDS));
		all.addAll(Arrays.asList(l.isDocLib() ? DOC_FIELDS : LIST_FIELDS));
		for (String[] f : all) {
			// Each column ID is a name-based UUID of "field:" plus the internal name, so a name
			// gets the same ID in every list and on every load. These IDs are not the fixed GUIDs
			// SharePoint gives its own built-in columns, such as Title or Modified.
			String id = "{" + UUID.nameUUIDFromBytes(("field:" + f[0]).getBytes(StandardCharsets.UTF_8)) + "}";
			String more = f[0].equals("Title") && !l.isDocLib() ? " Required=\"TRUE\"" : f[3];
			l.fields.add("<Field ID=\"" + id + "\" Name=\"" + f[0] + "\" StaticName=\"" + f[0] + "\" DisplayName=\""
					+ f[2] + "\" Type=\"" + f[1] + "\"" + more + "/>");
		}
	}

	private static void addDefaultContentTypes(ListData l) {
		String[] main = l.isDocLib() ? new String[] {"0x0101", "Document"}
				: l.template == 106 ? new String[] {"0x0102", "Event"}
				: l.template == 107 ? new String[] {"0x0108", "Task"}
				: l.template == 104 ? new String[] {"0x0104", "Announcement"}
				: l.template == 105 ? new String[] {"0x0106", "Contact"}
				: l.template == 103 ? new String[] {"0x0105", "Link"}
				: new String[] {"0x01", "Item"};
		for (String[] pair : new String[][] {main, {"0x0120", "Folder"}}) {
			ContentType ct = new ContentType();
			ct.id = pair[0];
			ct.name = pair[1];
			l.contentTypes.add(ct);
		}
	}

	static String guid() {
		return "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String iso(long millis) {
		return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	static String or(String value, String fallback) {
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** A server-relative path with a leading slash and none at the end; the root is "". */
	static String normalize(String path) {
		String p = path == null ? "" : path.trim();
		if (!p.startsWith("/")) {
			p = "/" + p;
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}
}
