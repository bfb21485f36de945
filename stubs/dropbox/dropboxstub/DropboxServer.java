/*
 * A stand-in for Dropbox's API v2 servers (api.dropboxapi.com and content.dropboxapi.com), for
 * tests and local runs; written from the calls the app makes and the JSON the Dropbox SDK parses,
 * not from Dropbox's code. On 127.0.0.1, over plain http, it answers users/get_current_account,
 * files/get_metadata, files/list_folder and files/list_folder/continue (pages of at most pageSize
 * entries), files/download and files/upload (mode add, or update with the rev the file must still
 * have, else a conflict). Files are kept in memory, one tree per
 * account. Dropbox's OAuth sign-in is not part of it: a token is granted to an account here, and
 * the app gets it from the sign-in redirect; any other token is refused (invalid_access_token).
 * It reads and writes HTTP itself, because the SDK looks up the "dropbox-api-result" header by
 * that exact lower-case name, which com.sun.net.httpserver would rewrite.
 *
 *   java -cp CLASSES dropboxstub.DropboxServer PORT TOKEN UID NAME [FOLDER]
 *
 * serves the account UID named NAME to TOKEN, with the files of FOLDER loaded into memory; the
 * app's setting "dropboxServer" is then http://127.0.0.1:PORT.
 * In tests: DropboxServer server = DropboxServer.start(0); server.grant(token, uid, name);
 * server.address(); server.stop();
 */
package dropboxstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DropboxServer {
	private static final class Entry {
		String path;
		boolean folder;
		String id;
		String rev;
		byte[] content;
		String modified;
	}

	private static final class Account {
		final String uid;
		String name;
		/** By lower-case path, as Dropbox paths ignore case; the root folder is "". */
		final Map<String, Entry> files = new TreeMap<>();

		Account(String uid) {
			this.uid = uid;
		}
	}

	private static final class Response {
		final int status;
		final String type;
		final byte[] body;
		String result;

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static final String JSON = "application/json";

	private final ServerSocket socket;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private long counter = 0x100000000L;
	private final Map<String, List<String>> pages = new HashMap<>();
	/** How many entries a listing page holds at most; Dropbox decides that itself. */
	public volatile int pageSize = 2000;

	private DropboxServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = socket.accept();
					Thread serve = new Thread(() -> serve(client));
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException stopped) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public static DropboxServer start(int port) throws IOException {
		return new DropboxServer(port);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		DropboxServer server = start(Integer.parseInt(args[0]));
		server.grant(args[1], args[2], args[3]);
		if (args.length > 4) {
			Path folder = Paths.get(args[4]);
			for (Path file : (Iterable<Path>) Files.walk(folder).filter(Files::isRegularFile)::iterator) {
				server.put(args[2], "/" + folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		System.out.println("Dropbox stand-in on " + server.address());
		Thread.currentThread().join();
	}

	/** http://127.0.0.1:port, the value of the app's setting "dropboxServer". */
	public String address() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** Makes token an access token of the account uid (created if new) with the display name given. */
	public synchronized void grant(String token, String uid, String name) {
		Account account = accounts.computeIfAbsent(uid, Account::new);
		account.name = name;
		tokens.put(token, account);
	}

	public synchronized void revoke(String token) {
		tokens.remove(token);
	}

	/** Writes a file as another Dropbox client would; returns its new rev. */
	public synchronized String put(String uid, String path, byte[] content) {
		return store(accounts.get(uid), path, content).rev;
	}

	/** The content of a file, or null. */
	public synchronized byte[] read(String uid, String path) {
		Entry entry = accounts.get(uid).files.get(path.toLowerCase());
		return entry == null || entry.folder ? null : entry.content;
	}

	/** Every call so far, as "route path", e.g. "files/download /docs/a.txt". */
	public List<String> calls() {
		return calls;
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			byte[] body = readBody(in, headers);
			Response response = answer(request[1], headers, body);
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(response.status == 200 ? " OK" : " Error")
				.append("\r\nContent-Type: ").append(response.type)
				.append("\r\nContent-Length: ").append(response.body.length)
				.append("\r\nConnection: close\r\n");
			if (response.result != null) {
				head.append("dropbox-api-result: ").append(response.result).append("\r\n");
			}
			OutputStream out = s.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(response.body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the client sees the connection close
		}
	}

	private synchronized Response answer(String url, Map<String, String> headers, byte[] body) {
		String route = url.startsWith("/2/") ? url.substring(3) : url;
		String authorization = headers.getOrDefault("Authorization", "");
		Account account = tokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (account == null) {
			return new Response(401, JSON, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
		}
		boolean content = route.equals("files/download") || route.equals("files/upload");
		String arg = content ? headers.get("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
		String path = field(arg, "path");
		calls.add(route + (path == null ? "" : " " + path));
		Entry entry = path == null ? null : account.files.get(path.toLowerCase());
		switch (route) {
			case "users/get_current_account":
				return new Response(200, JSON, account(account));
			case "files/get_metadata":
				return entry == null ? pathError("{\".tag\":\"not_found\"}") : new Response(200, JSON, metadata(entry));
			case "files/list_folder":
				if (!path.isEmpty() && (entry == null || !entry.folder)) {
					return pathError(entry == null ? "{\".tag\":\"not_found\"}" : "{\".tag\":\"not_folder\"}");
				}
				List<String> entries = new ArrayList<>();
				for (Entry child : account.files.values()) {
					if (parent(child.path).equalsIgnoreCase(path)) {
						entries.add(metadata(child));
					}
				}
				return page(entries);
			case "files/list_folder/continue":
				List<String> rest = pages.remove(field(arg, "cursor"));
				return rest == null ? new Response(409, JSON, "{\"error_summary\":\"reset/\",\"error\":{\".tag\":\"reset\"}}") : page(rest);
			case "files/download":
				if (entry == null || entry.folder) {
					return pathError("{\".tag\":\"" + (entry == null ? "not_found" : "not_file") + "\"}");
				}
				Response file = new Response(200, "application/octet-stream", entry.content);
				file.result = metadata(entry);
				return file;
			case "files/upload":
				// mode "add" wants no file there; {".tag":"update","update":rev} wants the file at that rev
				String rev = field(arg, "update");
				if (rev == null ? entry != null : entry == null || !rev.equals(entry.rev)) {
					return new Response(409, JSON, "{\"error_summary\":\"path/conflict/file/\",\"error\":{\".tag\":\"path\","
						+ "\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},\"upload_session_id\":\"" + Long.toHexString(++counter) + "\"}}");
				}
				return new Response(200, JSON, metadata(store(account, path, body)));
			default:
				return new Response(400, "text/plain; charset=utf-8", "Unknown API function: " + route);
		}
	}

	/** The first pageSize entries; the rest wait under the cursor for files/list_folder/continue. */
	private Response page(List<String> entries) {
		int shown = Math.min(pageSize, entries.size());
		String cursor = Long.toHexString(++counter);
		if (shown < entries.size()) {
			pages.put(cursor, new ArrayList<>(entries.subList(shown, entries.size())));
		}
		return new Response(200, JSON, "{\"entries\":[" + String.join(",", entries.subList(0, shown)) + "],\"cursor\":\"" + cursor
			+ "\",\"has_more\":" + (shown < entries.size()) + "}");
	}

	private static Response pathError(String reason) {
		return new Response(409, JSON, "{\"error_summary\":\"path/\",\"error\":{\".tag\":\"path\",\"path\":" + reason + "}}");
	}

	/** Stores a file at path, with any missing parent folders, under a new rev. */
	private Entry store(Account account, String path, byte[] content) {
		for (String folder = parent(path); !folder.isEmpty() && !account.files.containsKey(folder.toLowerCase()); folder = parent(folder)) {
			Entry entry = new Entry();
			entry.path = folder;
			entry.folder = true;
			entry.id = "id:" + Long.toHexString(++counter);
			account.files.put(folder.toLowerCase(), entry);
		}
		Entry entry = account.files.computeIfAbsent(path.toLowerCase(), key -> new Entry());
		if (entry.id == null) {
			entry.path = path;
			entry.id = "id:" + Long.toHexString(++counter);
		}
		entry.content = content;
		entry.rev = Long.toHexString(++counter);
		entry.modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		return entry;
	}

	private static String parent(String path) {
		return path.substring(0, Math.max(0, path.lastIndexOf('/')));
	}

	private static String metadata(Entry entry) {
		String common = "\"name\":" + quote(entry.path.substring(entry.path.lastIndexOf('/') + 1)) + ",\"id\":" + quote(entry.id)
			+ ",\"path_lower\":" + quote(entry.path.toLowerCase()) + ",\"path_display\":" + quote(entry.path);
		if (entry.folder) {
			return "{\".tag\":\"folder\"," + common + "}";
		}
		return "{\".tag\":\"file\"," + common + ",\"client_modified\":\"" + entry.modified + "\",\"server_modified\":\"" + entry.modified
			+ "\",\"rev\":\"" + entry.rev + "\",\"size\":" + entry.content.length + "}";
	}

	private static String account(Account account) {
		String name = quote(account.name);
		// account ids are 40 characters long
		return "{\"account_id\":" + quote(("dbid:" + account.uid + "A".repeat(35)).substring(0, 40))
			+ ",\"name\":{\"given_name\":" + name + ",\"surname\":\"\",\"familiar_name\":" + name + ",\"display_name\":" + name
			+ ",\"abbreviated_name\":" + quote(account.name.substring(0, Math.min(1, account.name.length()))) + "}"
			+ ",\"email\":" + quote(account.uid + "@example.com") + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\""
			+ ",\"referral_link\":\"http://127.0.0.1/\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"}"
			+ ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":" + quote(account.uid) + ",\"home_namespace_id\":" + quote(account.uid) + "}}";
	}

	/** A JSON string, all ASCII (so it can also go in a header). */
	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** The string value of the first member called name in a JSON text, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
		if (!m.find()) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				out.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'u') {
				out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
		}
		return out.toString();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b == -1) {
				throw new IOException("connection closed");
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if (!"chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			return in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
			body.write(in.readNBytes(size));
			readLine(in);
		}
		while (!readLine(in).isEmpty()) {
			// trailer
		}
		return body.toByteArray();
	}
}
