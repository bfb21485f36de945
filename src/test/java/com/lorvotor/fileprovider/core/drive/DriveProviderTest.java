package com.lorvotor.fileprovider.core.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.auth.GoogleAccountPickerImpl;
import com.auth.RecoveryHandlerImpl;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.analytics.AnalyticsTracker;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.FileProviderRouter;
import com.lorvotor.fileprovider.core.ItemActionRouter;
import com.lorvotor.fileprovider.core.ProviderManagerImpl;
import com.lorvotor.fileprovider.core.SqliteSourceStore;
import com.lorvotor.fileprovider.core.resolver.ItemResolver;
import com.lorvotor.fileprovider.core.storage.FileNameFormatter;
import com.lorvotor.fileprovider.core.transfer.FileStreamTransfer;
import com.lorvotor.fileprovider.sync.DefaultProgressFactory;
import com.lorvotor.fileprovider.sync.DefaultUploadTaskFactory;
import com.lorvotor.fileprovider.sync.FileUploadSyncTask;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.impl.NetworkStatusChecker;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

import drivestub.DriveServer;

/**
 * The Drive jobs against the stand-in Drive server, with the provider wired as
 * ProviderBootstrap.createGoogleDriveProvider and the later register steps wire it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveProviderTest {

	/** A host activity that hands results to its listeners, as NavigationActivity does. */
	public static final class Host extends Activity implements ActivityResultRegistry {
		private final List<ActivityResultListener> listeners = new CopyOnWriteArrayList<>();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			for (ActivityResultListener listener : listeners) {
				listener.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		public void addListener(ActivityResultListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeListener(ActivityResultListener listener) {
			listeners.remove(listener);
		}
	}

	/** The token type GoogleAccountCredential asks the account for. */
	private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
	private static final Account ANN = new Account("ann@example.com", "com.google");
	private static final String SOURCE = "GoogleDrive_ann@example.com";

	private DriveServer drive;
	private LocalCache cache;
	private DriveSourceRegistry sources;
	private ProviderManagerImpl authorizer;
	private CursorRouter query;
	private ItemActionRouter tasks;
	private FileProviderRouter providers;
	private SourceUploadRouter uploaders;
	private File opened;
	private final List<Intent> launched = new ArrayList<>();
	private final List<Object> shownErrors = new ArrayList<>();

	/** The error dialogs, kept minimal (DefaultErrorDisplay is not in the build yet): what they would show. */
	private final ErrorDisplay errorDisplay = new ErrorDisplay() {
		@Override
		public void showError(Context context, FPException error, int buttonTextResId, DialogInterface.OnClickListener okListener, boolean showCancel) {
			shownErrors.add(error);
		}

		@Override
		public void showError(Context context, FPException error, DialogInterface.OnClickListener retryListener) {
			shownErrors.add(error);
		}

		@Override
		public void showErrorCode(Context context, ErrorType alert, int errorCode, Object... args) {
			shownErrors.add(alert);
		}
	};

	@Before
	public void wire() throws Exception {
		drive = DriveServer.start("Ann", 0);
		cache = new LocalCache();
		Context context = cache.context;
		// The setting that points the app's Drive client at the stand-in, in the app's preferences.
		PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).edit().putString("driveRootUrl", drive.url()).commit();
		CoreRegistry.getInstance().setDownloadHandler(new AnalyticsTracker(new com.lorvotor.utils.AnalyticsTracker(context)));

		SqliteSourceStore store = new SqliteSourceStore(cache.database, context.getContentResolver(), new KeyedObserverRegistry());
		SourceInfo info = new SourceInfo("GoogleDrive", R.string.fp_google_drive, R.drawable.fp_google_drive);
		sources = new DriveSourceRegistry(info, new DriveSourceRepository(store, info, new DriveSourceSerializer(info)));
		DriveApi api = new GoogleDriveApiClient(new GoogleHttpRequestFactory(context), new DriveErrorTranslator(new NetworkStatusChecker(context)),
				new FileStreamTransfer());
		RecoveryHandlerImpl recovery = new RecoveryHandlerImpl();
		authorizer = new ProviderManagerImpl();
		authorizer.registerLauncher("GoogleDrive", new DriveSourceConnector(api, sources, new GoogleAccountPickerImpl(), recovery,
				errorDisplay, GoogleApiAvailability.getInstance()));
		authorizer.registerHandler("GoogleDrive", new DriveResolver(sources));
		SpecialFolders folders = new SpecialFolderRegistry();
		query = new CursorRouter();
		query.registerProvider("GoogleDrive", new DriveCursorProvider(sources, api, folders));
		tasks = new ItemActionRouter();
		ItemResolver driveTask = new ItemResolver((ctx, file) -> () -> opened = file, cache.storage,
				new DriveItemResolver(api, sources, new FileNameFormatter()), cache.updates);
		tasks.registerHandler("GoogleDrive", new ItemOpenProvider(api, sources, driveTask, new ViewItemAction((ctx, intent) -> launched.add(intent))));
		providers = new FileProviderRouter();
		providers.registerProvider("GoogleDrive", new DriveFileProvider(sources, api, new DriveEntryMapper(), folders));
		uploaders = new SourceUploadRouter();
		uploaders.register("GoogleDrive", new DriveFileUploader(api, sources));
	}

	@After
	public void stop() {
		drive.stop();
	}

	/** The device: Google's account type (what Play services brings) and Ann's account on it. */
	private void annOnTheDevice() {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(cache.context));
		accounts.addAuthenticator("com.google");
		accounts.addAccount(ANN);
	}

	/** Ann's account, added earlier, with its token granted. */
	private void annAdded() throws Exception {
		annOnTheDevice();
		AccountManager.get(cache.context).setAuthToken(ANN, SCOPE, "token-1");
		sources.addSource("Ann", ANN.name);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private List<String> titles(String folderId) throws Exception {
		List<String> titles = new ArrayList<>();
		try (Cursor c = query.query(folderId, new CancelSignal())) {
			while (c.moveToNext()) {
				titles.add(c.getString(1));
			}
		}
		return titles;
	}

	private String open(String fileId) throws Exception {
		opened = null;
		tasks.createTask(cache.context, SOURCE + "/" + fileId, new CancelableProgress(new CancelSignal(), null)).run();
		return opened == null ? null : LocalCache.read(opened);
	}

	/** The user edits the cached copy a while later, and the folder watcher reports it. */
	private void edit(File cached, String content) throws Exception {
		long later = cached.lastModified() + 2000;
		FileUtils.writeStringToFile(cached, content, "UTF-8");
		cached.setLastModified(later);
		cache.storage.onFileChanged(cached.getParent());
	}

	@Test
	public void addsAGoogleAccountThroughThePickerAndTheRecoveryScreen() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ShadowActivity screens = shadowOf(host);
		// Without Google sign-in on the device there is only the error.
		authorizer.authorizeFromActivity("GoogleDrive", host);
		assertEquals(Arrays.asList(ErrorType.GOOGLE_SERVICES_ERROR), shownErrors);
		assertEquals(null, screens.getNextStartedActivityForResult());

		annOnTheDevice();
		authorizer.authorizeFromActivity("GoogleDrive", host);

		// Ann is chosen in the account picker.
		ShadowActivity.IntentForResult picker = screens.getNextStartedActivityForResult();
		screens.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN.name));
		// Drive access needs her consent first; she gives it on the recovery screen.
		await(() -> screens.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult consent = screens.getNextStartedActivityForResult();
		assertTrue(sources.getEntries().isEmpty());
		AccountManager.get(cache.context).setAuthToken(ANN, SCOPE, "token-1");
		screens.receiveResult(consent.intent, Activity.RESULT_OK, null);

		await(() -> !sources.getEntries().isEmpty());
		DriveSource added = (DriveSource) sources.getEntries().iterator().next();
		assertEquals(SOURCE, added.getName());
		assertEquals("Google Drive (Ann)", added.getIdentifier());
		assertEquals(ANN.name, added.getAccountName());
		assertEquals(Arrays.asList("GET /drive/v2/about"), drive.log());
		assertEquals(1, shownErrors.size());
	}

	@Test
	public void listsMyDriveAndTheSpecialFolders() throws Exception {
		annAdded();
		drive.setPageSize(2);
		DriveServer.DriveFile docs = drive.add("root", "Docs", "application/vnd.google-apps.folder", null);
		drive.add("root", "a.txt", "text/plain", "a");
		drive.add("root", "b.txt", "text/plain", "b").starred = true;
		drive.add("root", "old.txt", "text/plain", "old").trashed = true;
		drive.add(docs.id, "inner.txt", "text/plain", "inner");
		drive.add(null, "from Bob.txt", "text/plain", "bob").sharedWithMe = true;

		assertEquals(Arrays.asList("My Drive", "Shared with me", "Starred", "Trash"), titles(SOURCE + "/fp_root"));
		assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), titles(SOURCE + "/root"));
		assertEquals(Arrays.asList("inner.txt"), titles(SOURCE + "/" + docs.id));
		assertEquals(Arrays.asList("from Bob.txt"), titles(SOURCE + "/fp_sharedWithMe"));
		assertEquals(Arrays.asList("b.txt"), titles(SOURCE + "/fp_starred"));
		assertEquals(Arrays.asList("old.txt"), titles(SOURCE + "/fp_trash"));
		try (Cursor c = query.query(SOURCE + "/root", null)) {
			c.moveToFirst();
			assertEquals(SOURCE + "/" + docs.id, c.getString(0));
			assertEquals(1, c.getInt(3));
		}
	}

	@Test
	public void opensAFileThroughTheCacheAndAGoogleDocumentByItsLink() throws Exception {
		annAdded();
		DriveServer.DriveFile notes = drive.add("root", "notes", "text/plain", "first");
		DriveServer.DriveFile plan = drive.add("root", "Plan", "application/vnd.google-apps.document", null);

		assertEquals("first", open(notes.id));
		assertEquals("notes.txt", opened.getName());
		assertEquals("first", open(notes.id));
		drive.write(notes.id, "second");
		assertEquals("second", open(notes.id));
		assertEquals(2, drive.log().stream().filter(call -> call.equals("GET /download/" + notes.id)).count());

		assertEquals(null, open(plan.id));
		assertEquals(Intent.ACTION_VIEW, launched.get(0).getAction());
		assertEquals(drive.url() + "file/d/" + plan.id + "/view", launched.get(0).getDataString());
	}

	@Test
	public void uploadsANewFileAndReplacesOne() throws Exception {
		annAdded();
		File local = new File(cache.context.getCacheDir(), "picked.bin");
		// Larger than one 512 KiB chunk.
		String content = "x".repeat(600 * 1024);
		FileUtils.writeStringToFile(local, content, "UTF-8");
		CancelableProgress progress = new CancelableProgress(new CancelSignal(), null);
		String folder = SOURCE + "/root";

		assertFalse(providers.checkAccess("It's here.txt", folder));
		String id = providers.uploadItem(folder, "It's here.txt", local.getPath(), false, progress);
		DriveServer.DriveFile uploaded = drive.find("root", "It's here.txt");
		assertEquals(SOURCE + "/" + uploaded.id, id);
		assertEquals(content, drive.read(uploaded.id));
		assertEquals("text/plain", uploaded.mimeType);

		assertTrue(providers.checkAccess("It's here.txt", folder));
		FileUtils.writeStringToFile(local, "replaced", "UTF-8");
		assertEquals(id, providers.uploadItem(folder, "It's here.txt", local.getPath(), true, progress));
		assertEquals("replaced", drive.read(uploaded.id));
	}

	@Test
	public void syncsAnEditedCachedFileBackAndReportsAConflict() throws Exception {
		annAdded();
		DriveServer.DriveFile notes = drive.add("root", "notes.txt", "text/plain", "first");
		FileUploadSyncTask run = new FileUploadSyncTask(() -> { }, cache.queue, uploaders, new DefaultProgressFactory(), new DefaultUploadTaskFactory());
		open(notes.id);
		File cached = opened;

		edit(cached, "edited");
		run.run();
		assertEquals("edited", drive.read(notes.id));
		assertEquals(notes.etag(), cache.storage.find(SOURCE + "/" + notes.id).getItem().getVersion());

		edit(cached, "edited again");
		drive.write(notes.id, "changed on the web");
		run.run();
		assertEquals("changed on the web", drive.read(notes.id));
		assertEquals(SyncStatus.Conflict, cache.updates.findByItemId(SOURCE + "/" + notes.id).getState());
		assertEquals(notes.etag(), cache.updates.findByItemId(SOURCE + "/" + notes.id).getVersion());
	}

	@Test
	public void removesTheSource() throws Exception {
		annAdded();
		sources.addSource("Bob", "bob@example.com");
		authorizer.authorize(SOURCE);

		assertEquals(1, sources.getEntries().size());
		assertNotEquals(SOURCE, sources.getEntries().iterator().next().getName());
	}
}
