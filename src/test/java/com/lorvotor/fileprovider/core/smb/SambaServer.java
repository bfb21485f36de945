package com.lorvotor.fileprovider.core.smb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Debian's smbd on 127.0.0.1 and a free port, run with src/test/resources/smb/smb.conf in a
 * temporary folder that holds its databases, logs and the share "share". Its one user is the
 * account the tests run as (smbd maps SMB users onto local ones), with PASSWORD in a tdbsam.
 */
public final class SambaServer {
	public static final String USER = System.getProperty("user.name");
	public static final String PASSWORD = "Sh4re-secret";

	public final File share;
	public final int port;
	private final File dir;
	private final File conf;
	private Process smbd;

	public SambaServer() throws IOException, InterruptedException {
		dir = Files.createTempDirectory("samba").toFile();
		share = new File(dir, "share");
		for (String sub : new String[]{"private", "lock", "state", "cache", "pid", "ncalrpc", "share"}) {
			new File(dir, sub).mkdir();
		}
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = probe.getLocalPort();
		}
		String conf = IOUtils.toString(SambaServer.class.getResourceAsStream("/smb/smb.conf"), StandardCharsets.UTF_8)
				.replace("@DIR@", dir.getPath()).replace("@PORT@", String.valueOf(port));
		this.conf = new File(dir, "smb.conf");
		FileUtils.writeStringToFile(this.conf, conf, StandardCharsets.UTF_8);
		run(PASSWORD, tool("pdbedit"), "-s", this.conf.getPath(), "-a", "-t", "-u", USER);
		start();
	}

	/**
	 * Changes the user's password and restarts smbd, which drops the sessions signed in before.
	 */
	public void setPassword(String password) throws IOException, InterruptedException {
		run(password, tool("smbpasswd"), "-c", conf.getPath(), "-s", "-a", USER);
		stopSmbd();
		start();
	}

	private void run(String password, String... command) throws IOException, InterruptedException {
		File out = new File(dir, "tool.out");
		Process tool = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		try (OutputStream in = tool.getOutputStream()) {
			in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (tool.waitFor() != 0) {
			throw new IOException(command[0] + ": " + FileUtils.readFileToString(out, StandardCharsets.UTF_8));
		}
	}

	private void start() throws IOException, InterruptedException {
		// smbd keeps its own process group: on exit it signals the whole group, which must not be ours.
		smbd = new ProcessBuilder(tool("smbd"), "--foreground", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				break;
			} catch (IOException notYet) {
				if (!smbd.isAlive() || System.currentTimeMillis() > deadline) {
					stop();
					throw new IOException("smbd did not start", notYet);
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * The share as the add-server form takes it.
	 */
	public String address() {
		return "\\\\127.0.0.1:" + port + "\\share";
	}

	public File file(String path, String content, long modified) throws IOException {
		File file = new File(share, path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		file.setLastModified(modified);
		return file;
	}

	public void stop() throws InterruptedException {
		stopSmbd();
		FileUtils.deleteQuietly(dir);
	}

	private void stopSmbd() throws InterruptedException {
		smbd.descendants().forEach(ProcessHandle::destroy);
		smbd.destroy();
		smbd.waitFor(10, TimeUnit.SECONDS);
	}

	private static String tool(String name) {
		for (String bin : new String[]{"/usr/sbin/", "/usr/bin/"}) {
			if (new File(bin + name).canExecute()) {
				return bin + name;
			}
		}
		return name;
	}
}
