package com.lorvotor.fileprovider.core.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.LocalCache;
import com.lorvotor.fileprovider.analytics.AnalyticsTracker;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.bootstrap.ComponentRegistrar;
import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.fileprovider.core.ContentProviderFilter;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.FileProviderRouter;
import com.lorvotor.fileprovider.core.FilteredSourceList;
import com.lorvotor.fileprovider.core.InitialViewRouter;
import com.lorvotor.fileprovider.core.ItemActionRouter;
import com.lorvotor.fileprovider.core.NegatedFilter;
import com.lorvotor.fileprovider.core.ProviderManagerImpl;
import com.lorvotor.fileprovider.core.SourceListBuilderImpl;
import com.lorvotor.fileprovider.core.SqliteSourceStore;
import com.lorvotor.fileprovider.core.dropbox.module.DropboxModule;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityWebView;
import com.lorvotor.fileprovider.sync.DefaultProgressFactory;
import com.lorvotor.fileprovider.sync.DefaultUploadTaskFactory;
import com.lorvotor.fileprovider.sync.FileUploadSyncTask;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dropboxstub.DropboxServer;

/**
 * The Dropbox jobs, with the provider installed as ProviderBootstrap installs it (ComponentRegistrar
 * and DropboxModule) and the app's setting "dropboxServer" pointing at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

	/** A host activity, as the app's activities are: results go to the registered listeners. */
	public static final class Host extends Activity implements ActivityResultRegistry {
		private final List<ActivityResultListener> listeners = new CopyOnWriteArrayList<>();

		@Override
		public void addListener(ActivityResultListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeListener(ActivityResultListener listener) {
			listeners.remove(listener);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			for (ActivityResultListener listener : listeners) {
				listener.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private static final String FILE = "Dropbox_U/docs/a.txt";

	private final List<String> shown = new ArrayList<>();
	/** The error dialog: the message is shown and the user presses its button. */
	private final ErrorDisplay dialogs = new ErrorDisplay() {
		@Override
		public void showError(Context context, FPException error, int button, DialogInterface.OnClickListener ok, boolean showCancel) {
			shown.add(error.getMessage());
			ok.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}

		@Override
		public void showError(Context context, FPException error, DialogInterface.OnClickListener retry) {
			throw new AssertionError(error);
		}

		@Override
		public void showErrorCode(Context context, ErrorType alert, int errorCode, Object... args) {
			throw new AssertionError(alert);
		}
	};

	private DropboxServer server;
	private LocalCache cache;
	private File opened;
	private final ProviderManagerImpl providers = new ProviderManagerImpl();
	private final CursorRouter folders = new CursorRouter();
	private final ItemActionRouter opener = new ItemActionRouter();
	private final FileProviderRouter files = new FileProviderRouter();
	private final SourceUploadRouter uploaders = new SourceUploadRouter();
	private final AuthRouter signIn = new AuthRouter();
	private Host host;
	private DropboxSourceStore sources;

	@Before
	public void wire() throws Exception {
		server = DropboxServer.start(0);
		server.grant("T", "U", "Ann Lee");
		cache = new LocalCache();
		// The app reads its settings through the context it was given first.
		PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).edit()
			.putString("dropboxServer", server.address()).commit();
		CoreRegistry core = CoreRegistry.getInstance();
		core.setUiHandler(dialogs);
		core.setFavoriteHandler(new SqliteSourceStore(cache.database, cache.context.getContentResolver(), new KeyedObserverRegistry()));
		core.setLocationHandler(cache.storage);
		core.setCacheHandler(cache.updates);
		// The viewer the opened file is handed to.
		core.setFileRunnableFactory((context, file) -> () -> opened = file);
		core.setDownloadHandler(new AnalyticsTracker(new com.lorvotor.utils.AnalyticsTracker(cache.context)));
		new ComponentRegistrar(new FilteredSourceList(new ArrayList<>(), new SourceListBuilderImpl(), new NegatedFilter(new ContentProviderFilter())),
			providers, opener, folders, files, uploaders, signIn, new InitialViewRouter()).install(new DropboxModule());
		sources = DropboxRegistry.getInstance().getSourceStore();
		host = Robolectric.buildActivity(Host.class).setup().get();
		// The account name is fetched by an AsyncTask; it runs at once here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private static CancelableProgress progress() {
		return new CancelableProgress(new CancelSignal(), (done, total) -> { });
	}

	private String remote(String path) {
		return new String(server.read("U", path), StandardCharsets.UTF_8);
	}

	private String put(String path, String content) {
		return server.put("U", path, content.getBytes(StandardCharsets.UTF_8));
	}

	/** The add-account screen gets the redirect the sign-in page sends once the user allowed access. */
	private Activity signInPage(Intent intent, String token, String uid) {
		Activity screen = Robolectric.buildActivity(FPAddDropboxSourceActivityWebView.class, intent).setup().get();
		WebView page = screen.findViewById(R.id.webView);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.dropbox.com/oauth2/authorize?client_id="));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
			"https://redirect.example/dropboxAuthFinishCallback#access_token=" + token + "&token_type=bearer&uid=" + uid);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private String open(String id) throws Exception {
		opener.createTask(cache.context, id, progress()).run();
		return LocalCache.read(opened);
	}

	@Test
	public void addsAnAccountFromTheSignInRedirect() throws Exception {
		providers.authorizeFromActivity("Dropbox", host);
		Activity screen = signInPage(shadowOf(host).getNextStartedActivity(), "T", "U");

		assertTrue(screen.isFinishing());
		DropboxSource source = sources.getSource("Dropbox_U/");
		assertEquals("Dropbox (Ann Lee)", source.getIdentifier());
		assertEquals("T", source.getOauth2Token());
		assertEquals(Arrays.asList("users/get_current_account"), server.calls());
	}

	@Test
	public void listsAFolder() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		put("/Docs/a.txt", "first");
		put("/Docs/Sub/b.txt", "second");
		server.pageSize = 1;

		assertEquals(Arrays.asList("Dropbox_U/Docs Docs folder"), rows(folders.query("Dropbox_U/", null)));
		assertEquals(Arrays.asList("Dropbox_U/Docs/a.txt a.txt 5", "Dropbox_U/Docs/Sub Sub folder"), rows(folders.query("Dropbox_U/docs", null)));
	}

	private static List<String> rows(Cursor cursor) {
		List<String> rows = new ArrayList<>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + (cursor.getInt(3) == 1 ? "folder" : cursor.getString(5)));
		}
		return rows;
	}

	@Test
	public void opensAFileDownloadedIntoTheCacheOnlyWhenItsRevChanged() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		put("/docs/a.txt", "first");

		assertEquals("first", open(FILE));
		assertEquals("first", open(FILE));
		put("/docs/a.txt", "second");
		assertEquals("second", open(FILE));
		assertEquals(Arrays.asList("files/get_metadata /docs/a.txt", "files/download /docs/a.txt", "files/get_metadata /docs/a.txt",
			"files/get_metadata /docs/a.txt", "files/download /docs/a.txt"), server.calls());
	}

	@Test
	public void uploadsANewFileAndReplacesOne() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		File local = cache.download("up.txt", "new");

		assertEquals("Dropbox_U/docs/up.txt", files.uploadItem("Dropbox_U/docs", "up.txt", local.getPath(), false, progress()));
		assertEquals("new", remote("/docs/up.txt"));

		cache.download("up.txt", "newer");
		assertThrows(FPItemUploadConflictException.class, () -> files.uploadItem("Dropbox_U/docs", "up.txt", local.getPath(), false, progress()));
		assertEquals("Dropbox_U/docs/up.txt", files.uploadItem("Dropbox_U/docs", "up.txt", local.getPath(), true, progress()));
		assertEquals("newer", remote("/docs/up.txt"));
	}

	/** The user edits the opened copy a minute after its last change; the folder watcher reports it. */
	private void edit(String content) throws Exception {
		long changed = opened.lastModified();
		FileUtils.writeStringToFile(opened, content, StandardCharsets.UTF_8);
		opened.setLastModified(changed + 60000);
		cache.storage.onFileChanged(opened.getParent());
	}

	@Test
	public void syncsAnEditedCachedFileBackAndKeepsAConflictOnAStaleRev() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		put("/docs/a.txt", "first");
		FileUploadSyncTask sync = new FileUploadSyncTask(() -> { }, cache.queue, uploaders, new DefaultProgressFactory(), new DefaultUploadTaskFactory());
		open(FILE);

		edit("edited");
		sync.run();
		assertEquals("edited", remote("/docs/a.txt"));

		String theirs = put("/docs/a.txt", "theirs");
		edit("edited again");
		sync.run();
		assertEquals("theirs", remote("/docs/a.txt"));
		assertEquals(SyncStatus.Conflict, cache.updates.findByItemId(FILE).getState());
		assertEquals(theirs, cache.updates.findByItemId(FILE).getVersion());
	}

	@Test
	public void signsInAgainWhenTheTokenIsRejectedKeepingTheSourceOnlyForTheSameAccount() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		server.revoke("T");
		FPPermissionsRequiredException rejected = assertThrows(FPPermissionsRequiredException.class, () -> folders.query("Dropbox_U/", null));
		List<String> retried = new ArrayList<>();
		server.grant("T2", "U", "Ann Lee");
		server.grant("V1", "V", "Bob");

		// Continue in the error dialog opens the add-account screen for this account; another one comes back.
		signIn.authenticate(host, "Dropbox_U/", rejected, () -> retried.add("retry"));
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals("U", intent.getStringExtra("DesiredUId"));
		assertEquals(Arrays.asList("U"), Arrays.asList((Object[]) intent.getSerializableExtra("ExtraUIds")));
		Activity screen = signInPage(intent, "V1", "V");
		shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("T", sources.getSource("Dropbox_U/").getOauth2Token());
		assertEquals(cache.context.getString(R.string.fp_reauthentication_invalid_credentials), shown.get(1));

		// The same account comes back.
		signIn.authenticate(host, "Dropbox_U/", rejected, () -> retried.add("retry"));
		intent = shadowOf(host).getNextStartedActivityForResult().intent;
		screen = signInPage(intent, "T2", "U");
		shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(Arrays.asList("retry"), retried);
		assertEquals("T2", sources.getSource("Dropbox_U/").getOauth2Token());
		folders.query("Dropbox_U/", null);
	}

	@Test
	public void removesTheSource() throws Exception {
		sources.addSource("U", "Dropbox (Ann Lee)", "T");
		providers.authorize("Dropbox_U");
		assertThrows(FPSourceNotFoundException.class, () -> sources.getSource("Dropbox_U/"));
	}
}
