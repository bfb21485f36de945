package com.lorvotor.fileprovider.core.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.crypto.ReferenceCodecImpl;
import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.analytics.AnalyticsTracker;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.FileProviderRouter;
import com.lorvotor.fileprovider.core.ItemActionRouter;
import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.fileprovider.core.ProviderManagerImpl;
import com.lorvotor.fileprovider.core.ProviderManagerImplTest.Host;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.core.SqliteSourceStore;
import com.lorvotor.fileprovider.core.resolver.ItemResolver;
import com.lorvotor.fileprovider.core.smb.ui.DefaultSmbServiceFactory;
import com.lorvotor.fileprovider.core.smb.ui.FPAddSmbSourceActivity;
import com.lorvotor.fileprovider.core.smb.ui.SmbServiceLocator;
import com.lorvotor.fileprovider.core.transfer.FileStreamTransfer;
import com.lorvotor.fileprovider.sync.DefaultProgressFactory;
import com.lorvotor.fileprovider.sync.DefaultUploadTaskFactory;
import com.lorvotor.fileprovider.sync.FileUploadSyncTask;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.impl.NetworkStatusChecker;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The SMB provider as ProviderBootstrap wires it, against Samba on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {

	/**
	 * The app's account store (ItemStoreImpl over DataManager's accounts, not in the build yet):
	 * records by serial, the password kept encoded with the app's codec; a record that passed a
	 * connection test stays, marked validated.
	 */
	private static final class Accounts implements ItemStore {
		private final ReferenceCodec codec = new ReferenceCodecImpl();
		private final Map<Integer, ItemFields> records = new HashMap<>();

		@Override
		public ItemFields getItemRecord(int serial) {
			return records.get(serial);
		}

		@Override
		public void insertItem(ItemFields item, String password) {
			item.setSortOrder(records.size() + 1);
			updateItem(item, password);
		}

		@Override
		public void updateItem(ItemFields item, String password) {
			item.setAuthor(codec.encode(item.getSortOrder(), password));
			records.put(item.getSortOrder(), item);
		}

		@Override
		public void deleteItem(int serial) {
			records.get(serial).setHidden(true);
		}
	}

	private static final long HOUR = 3600000;
	private static SambaServer server;

	private LocalCache cache;
	private SmbSourceRegistryImpl sources;
	private ProviderManagerImpl authorizer;
	private CursorRouter query;
	private FileProviderRouter provider;
	private ItemActionRouter tasks;
	private SourceUploadRouter uploader;
	private SmbSourceConnector connector;
	private File opened;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SambaServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void wire() throws Exception {
		FileUtils.cleanDirectory(server.share);
		// The add form's connection test runs where it is started; its result comes on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		cache = new LocalCache();
		SqliteSourceStore store = new SqliteSourceStore(cache.database, cache.context.getContentResolver(), new KeyedObserverRegistry());

		// ProviderBootstrap.createSmbProvider
		SourceInfo info = new SourceInfo("Smb", R.string.fp_smb_server, R.drawable.fp_smb_server);
		Accounts accounts = new Accounts();
		CoreRegistry.getInstance().setAuthHandler(accounts);
		sources = new SmbSourceRegistryImpl(info, new SmbSourceRepository(store, info, new SmbSourceSerializer(info, accounts)));
		SmbServiceLocator.getInstance().setSourceManager(sources);
		SmbErrorTranslator errors = new SmbErrorTranslator(new NetworkStatusChecker(cache.context));
		SmbItemFactory items = new SmbItemFactory(errors);
		SmbClientImpl connection = new SmbClientImpl(new SmbListerFactory(new ReferenceCodecImpl()), errors, new FileStreamTransfer());
		SmbServiceLocator.getInstance().setSessionFactory(connection);
		authorizer = new ProviderManagerImpl();
		authorizer.registerLauncher("Smb", new SmbSourceLauncher());
		authorizer.registerHandler("Smb", new SmbSourceRemovalListener(sources));
		query = new CursorRouter();
		query.registerProvider("Smb", new SmbCursorQuery(sources, connection, items));
		connector = new SmbSourceConnector(accounts, new SmbSourceValidatorImpl(connection));

		// registerProviderRoutes, with a viewer that keeps the file it is asked to open
		tasks = new ItemActionRouter();
		tasks.registerHandler("Smb", new ItemResolver((context, file) -> () -> opened = file, cache.storage,
				new SmbFileDownloader(connection, sources, items), cache.updates));
		SmbServiceLocator.getInstance().setServiceFactory(DefaultSmbServiceFactory.getInstance());
		ErrorHandlerRegistry.getInstance().register(FPAuthenticationNeededException.class,
				new SmbInputValidator(R.string.authentication_error_title, R.drawable.ic_error_access_small, R.drawable.ic_error_access, false, false));
		uploader = new SourceUploadRouter();
		uploader.register("Smb", new SmbFileUploader(connection, sources, errors));
		provider = new FileProviderRouter();
		provider.registerProvider("Smb", new SmbFileProvider(sources, connection, items));
	}

	private static void fill(FPAddSmbSourceActivity form, String... values) {
		int[] fields = {R.id.server_title_edit_text, R.id.server_address_edit_text, R.id.account_domain_text,
				R.id.account_username_text, R.id.account_password_text};
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
	}

	/** Picks a menu item of the form and returns the message of the dialog it shows. */
	private static String menu(FPAddSmbSourceActivity form, int item) {
		shadowOf(form).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Adds the share from the add-server form and returns its source id. */
	private String add() {
		FPAddSmbSourceActivity form = Robolectric.buildActivity(FPAddSmbSourceActivity.class).setup().get();
		fill(form, "Team share", server.address(), "", SambaServer.USER, SambaServer.PASSWORD);
		shadowOf(form).clickMenuItem(R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		return "Smb_smb://127.0.0.1:" + server.port + "/share/";
	}

	private List<String> list(String folderId) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = query.query(folderId, new CancelSignal())) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(1) + (cursor.getInt(3) == 1 ? "/" : "") + " " + cursor.getString(0));
			}
		}
		return rows;
	}

	private String open(String itemId) throws Exception {
		tasks.createTask(cache.context, itemId, null).run();
		return LocalCache.read(opened);
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	public void addsAServerFromTheForm() throws Exception {
		// The documents screen's "add source" for SMB opens the form.
		CoreRegistry.getInstance().setDownloadHandler(new AnalyticsTracker(new com.lorvotor.utils.AnalyticsTracker(cache.context)));
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		authorizer.authorizeFromActivity("Smb", host);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(FPAddSmbSourceActivity.class.getName(), started.getComponent().getClassName());
		FPAddSmbSourceActivity form = Robolectric.buildActivity(FPAddSmbSourceActivity.class, started).setup().get();
		EditText title = form.findViewById(R.id.server_title_edit_text);
		EditText address = form.findViewById(R.id.server_address_edit_text);

		fill(form, " ", "smb://", "", SambaServer.USER, SambaServer.PASSWORD);
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_name_or_site), menu(form, R.id.done));
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_name), title.getError().toString());
		fill(form, "Team share", "smb://", "", SambaServer.USER, SambaServer.PASSWORD);
		menu(form, R.id.done);
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_address), address.getError().toString());

		fill(form, "Team share", "smb://127.0.0.1:" + server.port + "/share", "", SambaServer.USER, "wrong");
		assertEquals(form.getString(R.string.change_user_password_message), menu(form, R.id.testConnection));
		fill(form, "Team share", server.address(), "", SambaServer.USER, SambaServer.PASSWORD);
		assertEquals(form.getString(R.string.add_site_test_connection_succeeded), menu(form, R.id.testConnection));
		assertFalse(form.isFinishing());
		assertTrue(sources.getEntries().isEmpty());

		shadowOf(form).clickMenuItem(R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		Collection<SourceInfo2> added = sources.getEntries();
		assertEquals(1, added.size());
		SmbSource source = (SmbSource) added.iterator().next();
		assertEquals("Smb_smb://127.0.0.1:" + server.port + "/share/", source.getName());
		assertEquals("Team share", source.getIdentifier());
		assertEquals(SambaServer.USER, source.getCredentials().getKind());
	}

	@Test
	public void listsAFolderWithoutHiddenFiles() throws Exception {
		String root = add();
		server.file("report.docx", "report", System.currentTimeMillis());
		server.file(".settings", "hidden", System.currentTimeMillis());
		server.file("Projects/plan.txt", "plan", System.currentTimeMillis());

		List<String> rows = list(root);
		rows.sort(null);
		assertEquals(List.of("Projects/ " + root + "Projects/", "report.docx " + root + "report.docx"), rows);
		assertEquals(List.of("plan.txt " + root + "Projects/plan.txt"), list(root + "Projects/"));
	}

	@Test
	public void opensAFileThroughTheCacheAndDownloadsItOnlyWhenChanged() throws Exception {
		String root = add();
		long modified = System.currentTimeMillis() / 1000 * 1000 - HOUR;
		server.file("notes.txt", "first", modified);

		assertEquals("first", open(root + "notes.txt"));
		assertTrue(opened.getPath().startsWith(new File(cache.context.getExternalFilesDir(null), "file_providers_cache").getPath()));
		// Same time on the server: the cached copy is opened.
		server.file("notes.txt", "second", modified);
		assertEquals("first", open(root + "notes.txt"));
		server.file("notes.txt", "second", modified + 1000);
		assertEquals("second", open(root + "notes.txt"));
	}

	@Test
	public void uploadsANewFileAndReplacesItWhenTheNameIsInUse() throws Exception {
		String root = add();
		File local = new File(cache.context.getCacheDir(), "plan.txt");
		FileUtils.writeStringToFile(local, "one", StandardCharsets.UTF_8);

		// UploadController: a name not in use is uploaded at once.
		assertFalse(provider.checkAccess("plan.txt", root));
		provider.uploadItem(root, "plan.txt", local.getPath(), false, null);
		assertEquals("one", read(new File(server.share, "plan.txt")));

		// The name is in use now, so the user is asked; "Yes" uploads with replace.
		FileUtils.writeStringToFile(local, "two", StandardCharsets.UTF_8);
		assertTrue(provider.checkAccess("plan.txt", root));
		provider.uploadItem(root, "plan.txt", local.getPath(), true, null);
		assertEquals("two", read(new File(server.share, "plan.txt")));
		assertEquals(List.of("plan.txt"), List.of(server.share.list()));
	}

	@Test
	public void syncUploadsAnEditedCachedFileUnlessTheServerCopyChanged() throws Exception {
		String root = add();
		String id = root + "notes.txt";
		File remote = server.file("notes.txt", "first", System.currentTimeMillis() / 1000 * 1000 - HOUR);
		open(id);
		FileUploadSyncTask sync = new FileUploadSyncTask(() -> {}, cache.queue, uploader, new DefaultProgressFactory(), new DefaultUploadTaskFactory());

		edit("mine");
		sync.run();
		assertEquals("mine", read(remote));
		assertNull(cache.updates.findByItemId(id));
		assertEquals(String.valueOf(remote.lastModified()), cache.storage.find(id).getItem().getVersion());

		server.file("notes.txt", "theirs", remote.lastModified() + 1000);
		edit("mine again");
		sync.run();
		assertEquals("theirs", read(remote));
		assertEquals(SyncStatus.Conflict, cache.updates.findByItemId(id).getState());
		assertEquals(String.valueOf(remote.lastModified()), cache.updates.findByItemId(id).getVersion());
	}

	/** Edits the opened copy and reports it as the folder watcher does; whole seconds, as the cache records times. */
	private void edit(String content) throws Exception {
		long modified = (opened.lastModified() / 1000 + 2) * 1000;
		FileUtils.writeStringToFile(opened, content, StandardCharsets.UTF_8);
		opened.setLastModified(modified);
		cache.storage.onFileChanged(opened.getParent());
	}

	@Test
	public void signsInAgainWhenThePasswordIsRejected() throws Exception {
		String root = add();
		File local = new File(cache.context.getCacheDir(), "plan.txt");
		FileUtils.writeStringToFile(local, "one", StandardCharsets.UTF_8);
		server.setPassword("N3w-secret");
		try {
			assertThrows(FPAuthenticationNeededException.class, () -> list(root));
			// A replace skips the name check and goes straight to writing.
			assertThrows(FPAuthenticationNeededException.class, () -> provider.uploadItem(root, "plan.txt", local.getPath(), true, null));

			// The login dialog and the initial view sign in through the connector.
			List<String> outcome = new ArrayList<>();
			SmbSourceConnector.ConnectCallback callback = new SmbSourceConnector.ConnectCallback() {
				@Override
				public void onConnected() {
					outcome.add("connected");
				}

				@Override
				public void onAuthNeeded(FPAuthenticationNeededException e) {
					outcome.add("rejected");
				}

				@Override
				public void onError(FPException e) {
					outcome.add(e.toString());
				}
			};
			connector.connect(sources.getSource(root), SambaServer.PASSWORD, callback);
			connector.connect(sources.getSource(root), "N3w-secret", callback);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("rejected", "connected"), outcome);
			assertEquals(List.of(), list(root));
		} finally {
			server.setPassword(SambaServer.PASSWORD);
		}
	}

	@Test
	public void reportsAGoneItemAndEveryFailureWhileOfflineAsOffline() throws Exception {
		String root = add();
		assertThrows(FPItemNotFoundException.class, () -> open(root + "gone.txt"));
		assertThrows(FPItemNotFoundException.class, () -> list(root + "Gone/"));

		shadowOf(cache.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		FPConnectivityException offline = assertThrows(FPConnectivityException.class, () -> list(root + "Gone/"));
		assertEquals(cache.context.getString(R.string.fp_smb_offline_error), offline.getMessage());
	}

	@Test
	public void removesTheSource() throws Exception {
		String root = add();
		authorizer.authorize(root);
		assertTrue(sources.getEntries().isEmpty());
		assertThrows(FPSourceNotFoundException.class, () -> list(root));
	}
}
