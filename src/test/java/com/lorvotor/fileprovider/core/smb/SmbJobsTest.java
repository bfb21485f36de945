/*
 * Runs the SMB provider's user-facing jobs against one real Samba server that every test in the
 * class shares: adding a share from the form, listing, opening through the cache, uploading,
 * favourites, syncing edits, signing in again and offline errors. Before each test the share is
 * emptied and the app is started again on the Robolectric application, and the registry and source
 * store are read from that start. Helpers drive the screens the way a user does: add submits the
 * form, list reads the registry's query cursor, open runs the tap task and reads the viewer
 * intent, and browse shows a folder in the main frame.
 */
package com.lorvotor.fileprovider.core.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.CursorItemMapper;
import com.lorvotor.fileprovider.core.smb.ui.FPAddSmbSourceActivity;
import com.lorvotor.fileprovider.core.smb.ui.SmbServiceLocator;
import com.lorvotor.fileprovider.sync.SyncManager;
import com.lorvotor.fileprovider.ui.FPInitialView;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.ui.NavigationActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The SMB jobs against Samba on 127.0.0.1, with the app started as SharePlusApplication starts it:
 * ProviderBootstrap wires the provider, its accounts kept in the app's account store.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {

	/**
	 * One hour in milliseconds, used to set server file times in the past.
	 */
	private static final long HOUR = 3600000;
	/**
	 * Static so that one smbd, started in startServer and stopped in stopServer, serves every
	 * test.
	 */
	private static SambaServer server;

	private Context context;
	private FileProviderRegistry registry;
	private SourceRepository sources;
	/** The syncs the app has asked Android for, the first one at its start. */
	private int syncRequests = 1;

	@BeforeClass
	public static void startServer() throws Exception {
		// The constructor returns only once smbd accepts connections on its port, and it fails
		// after 30 seconds.
		server = new SambaServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Kills smbd and deletes its temporary folder, the share included.
		server.stop();
	}

	/** A fresh start of the app on this test's application, as a new process makes it. */
	@Before
	public void startApp() throws Exception {
		// Emptied so files written by an earlier test do not show up in this test's listings. For
		// example, listsAFolderWithoutHiddenFiles expects exactly two rows.
		FileUtils.cleanDirectory(server.share);
		context = RuntimeEnvironment.getApplication();
		Screens.startApp();
		// Read after Screens.startApp, so these are the instances wired by this start.
		registry = FileProviderRegistry.getInstance();
		sources = SmbServiceLocator.getInstance().getSourceManager();
		// The add form's connection test and the screens' tasks run where they are started; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Screens.installViewer();
	}

	private static void fill(FPAddSmbSourceActivity form, String... values) {
		// Fields are filled in this order: title, address, domain, user name, password. A caller
		// must pass at least five values.
		int[] fields = {R.id.server_title_edit_text, R.id.server_address_edit_text, R.id.account_domain_text,
				R.id.account_username_text, R.id.account_password_text};
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
	}

	/** Picks a menu item of the form and returns the message of the dialog it shows. */
	private static String menu(FPAddSmbSourceActivity form, int item) {
		// The menu action posts its dialog to the main looper, so the looper is idled before the
		// latest dialog is read. If no dialog was shown, reading its message fails.
		shadowOf(form).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Adds the share from the add-server form and returns its source id. */
	private String add() {
		FPAddSmbSourceActivity form = Robolectric.buildActivity(FPAddSmbSourceActivity.class).setup().get();
		fill(form, "Team share", server.address(), "", SambaServer.USER, SambaServer.PASSWORD);
		// Idling lets the save and the finish run before isFinishing is checked.
		shadowOf(form).clickMenuItem(R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		return "Smb_smb://127.0.0.1:" + server.port + "/share/";
	}

	private List<String> list(String folderId) throws Exception {
		List<String> rows = new ArrayList<>();
		// A new, never-cancelled signal lets the query run to the end. The cursor is closed when
		// the loop ends.
		try (Cursor cursor = registry.getQuery().query(folderId, new CancelSignal())) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(1) + (cursor.getInt(3) == 1 ? "/" : "") + " " + cursor.getString(0));
			}
		}
		return rows;
	}

	/** Opens a file as a tap on its row does and returns the copy the viewer app is given. */
	private File open(String itemId) throws Exception {
		// A plain activity is enough as the context the task starts the viewer from.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		registry.getTaskFactory().createTask(screen, itemId, null).run();
		// The viewer is started with an intent whose data path is the cached copy. If the task
		// started no activity, this line fails.
		return new File(shadowOf(screen).getNextStartedActivity().getData().getPath());
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/** The main frame showing the share's root folder, as a tap on the source in the documents screen opens it. */
	private NavigationActivity browse(String root) throws Exception {
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		// Runs the UI command for a placeholder item carrying the root id and the source title, as
		// the documents screen does on a tap. Screens.frames then lets the frames it opens come
		// up.
		registry.getUiHandler().create(CursorItemMapper.dummyItem(root, "Team share")).execute2(main.getCommandContext());
		Screens.frames(main);
		return main;
	}

	@Test
	public void addsAServerFromTheForm() throws Exception {
		// As the documents screen's "add source" for SMB opens it.
		FPAddSmbSourceActivity form = Robolectric.buildActivity(FPAddSmbSourceActivity.class).setup().get();
		EditText title = form.findViewById(R.id.server_title_edit_text);
		EditText address = form.findViewById(R.id.server_address_edit_text);

		// A title of only a space counts as blank. The dialog then names both title and site, and
		// the title field carries its own error.
		fill(form, " ", "smb://", "", SambaServer.USER, SambaServer.PASSWORD);
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_name_or_site), menu(form, R.id.done));
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_name), title.getError().toString());
		fill(form, "Team share", "smb://", "", SambaServer.USER, SambaServer.PASSWORD);
		menu(form, R.id.done);
		assertEquals(form.getString(R.string.fp_add_smb_server_invalid_address), address.getError().toString());

		// A wrong password gives the change-password message, not a general failure.
		fill(form, "Team share", "smb://127.0.0.1:" + server.port + "/share", "", SambaServer.USER, "wrong");
		assertEquals(form.getString(R.string.change_user_password_message), menu(form, R.id.testConnection));
		fill(form, "Team share", server.address(), "", SambaServer.USER, SambaServer.PASSWORD);
		assertEquals(form.getString(R.string.add_site_test_connection_succeeded), menu(form, R.id.testConnection));
		// A successful test neither closes the form nor saves the source. Only done does that.
		assertFalse(form.isFinishing());
		assertTrue(sources.getEntries().isEmpty());

		shadowOf(form).clickMenuItem(R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		Collection<SourceInfo2> added = sources.getEntries();
		assertEquals(1, added.size());
		SmbSource source = (SmbSource) added.iterator().next();
		// The key is the address turned into an smb URL with a trailing slash.
		assertEquals("Smb_smb://127.0.0.1:" + server.port + "/share/", source.getKey());
		assertEquals("Team share", source.getTitle());
		// The credentials' kind holds the user name that was entered.
		assertEquals(SambaServer.USER, source.getCredentials().getKind());
	}

	@Test
	public void listsAFolderWithoutHiddenFiles() throws Exception {
		String root = add();
		server.file("report.docx", "report", System.currentTimeMillis());
		// A name starting with a dot must not be listed.
		server.file(".settings", "hidden", System.currentTimeMillis());
		server.file("Projects/plan.txt", "plan", System.currentTimeMillis());

		List<String> rows = list(root);
		// The listing order is not part of the contract, so rows are sorted before they are
		// compared.
		rows.sort(null);
		assertEquals(List.of("Projects/ " + root + "Projects/", "report.docx " + root + "report.docx"), rows);
		// A subfolder is listed by its own id, which ends in a slash.
		assertEquals(List.of("plan.txt " + root + "Projects/plan.txt"), list(root + "Projects/"));
	}

	@Test
	public void opensAFileThroughTheCacheAndDownloadsItOnlyWhenChanged() throws Exception {
		String root = add();
		// The time is cut to whole seconds, then set one hour back. The later step of +1000 ms is
		// therefore a clean one-second change.
		long modified = System.currentTimeMillis() / 1000 * 1000 - HOUR;
		server.file("notes.txt", "first", modified);

		File opened = open(root + "notes.txt");
		assertEquals("first", read(opened));
		// Opened files are copied into file_providers_cache under the app's external files
		// directory.
		assertTrue(opened.getPath().startsWith(new File(context.getExternalFilesDir(null), "file_providers_cache").getPath()));
		// Same time on the server: the cached copy is opened.
		server.file("notes.txt", "second", modified);
		assertEquals("first", read(open(root + "notes.txt")));
		// One second newer on the server, so the file is downloaded again.
		server.file("notes.txt", "second", modified + 1000);
		assertEquals("second", read(open(root + "notes.txt")));
	}

	@Test
	public void uploadsIntoTheFolderAndAsksBeforeReplacingAFileOfTheSameName() throws Exception {
		String root = add();
		NavigationActivity main = browse(root);
		// The empty share shows the no-items layout before anything is picked.
		Screens.until(() -> main.findViewById(R.id.fp_no_items_layout).isShown());
		// The picked file sits in its own temporary folder, and the upload keeps its name,
		// plan.txt.
		File picked = new File(Files.createTempDirectory("picked").toFile(), "plan.txt");

		FileUtils.writeStringToFile(picked, "one", StandardCharsets.UTF_8);
		Screens.pick(main, picked);
		assertEquals(context.getString(R.string.file_uploaded), ShadowToast.getTextOfLatestToast());
		assertEquals("one", read(new File(server.share, "plan.txt")));
		// The list shows the uploaded file once it refreshes.
		Screens.until(() -> Screens.titles(main.findViewById(R.id.fp_items_navigation_list)).equals("plan.txt\n"));

		FileUtils.writeStringToFile(picked, "two", StandardCharsets.UTF_8);
		Screens.pick(main, picked);
		// A second pick with the same name asks before writing. The server copy stays "one" until
		// the answer.
		AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.fp_filename_in_use_replace_confirmation),
				((TextView) replace.findViewById(R.id.message)).getText().toString());
		assertEquals("one", read(new File(server.share, "plan.txt")));
		replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.frames(main);
		assertEquals("two", read(new File(server.share, "plan.txt")));
		// The confirmed upload replaces the file instead of adding a second one.
		assertEquals(List.of("plan.txt"), List.of(server.share.list()));
	}

	@Test
	public void favouritesTheFolder() throws Exception {
		String root = add();
		NavigationActivity main = browse(root);
		Screens.until(() -> main.findViewById(R.id.fp_no_items_layout).isShown());

		Screens.action(main, R.id.action_favorite_add);
		// The toast names the source title, and the sync service records the folder by its id.
		assertEquals(context.getString(R.string.add_favorite_toast, "Team share"), ShadowToast.getTextOfLatestToast());
		assertTrue(ServiceLocator.getSyncService().isFavorite(root));
		Screens.action(main, R.id.action_favorite_remove);
		assertFalse(ServiceLocator.getSyncService().isFavorite(root));
	}

	@Test
	public void syncUploadsAnEditedCachedFileAndKeepsAConflictUntilRetried() throws Exception {
		String root = add();
		String id = root + "notes.txt";
		// Kept one hour in the past, so the conflict step below can set a newer time.
		File remote = server.file("notes.txt", "first", System.currentTimeMillis() / 1000 * 1000 - HOUR);
		File cached = open(id);
		SyncManager transfers = registry.getStorage();
		List<SyncStatus> states = new ArrayList<>();
		// Records each state the transfer queue reports.
		transfers.addStatusListener((item, dispatch) -> states.add(item.getState()));

		Screens.edit(cached, "mine");
		Screens.sync(++syncRequests);
		assertEquals("mine", read(remote));
		// A clean upload goes Pending, then Processing, then Finished, and then leaves the
		// transfer list.
		assertEquals(List.of(SyncStatus.Pending, SyncStatus.Processing, SyncStatus.Finished), states);
		assertTrue(transfers.getItems().isEmpty());

		// The server's copy changed meanwhile: a conflict, kept until the user retries from the transfers screen.
		server.file("notes.txt", "theirs", remote.lastModified() + 1000);
		Screens.edit(cached, "mine again");
		Screens.sync(++syncRequests);
		// A conflict leaves the server copy untouched and keeps the item listed with status
		// Conflict.
		assertEquals("theirs", read(remote));
		assertEquals(SyncStatus.Conflict, transfers.getItems().get(0).getStatus());
		// A retry returns true and queues the item again, and the next sync overwrites the server
		// copy.
		assertTrue(transfers.retryUpload(id));
		Screens.sync(++syncRequests);
		assertEquals("mine again", read(remote));
		assertTrue(transfers.getItems().isEmpty());
	}

	@Test
	public void signsInAgainWhenThePasswordIsRejected() throws Exception {
		String root = add();
		server.file("notes.txt", "notes", System.currentTimeMillis());
		// setPassword restarts smbd, so the password saved with the source is now rejected.
		server.setPassword("N3w-secret");
		try {
			// The folder opened with the old password: its view asks for the password (SmbInitialViewAuthHandler).
			NavigationActivity main = browse(root);
			FPInitialView initial = main.findViewById(R.id.fp_initial_view);
			Screens.until(() -> initial.findViewById(R.id.access_password_text) != null);
			((EditText) initial.findViewById(R.id.access_password_text)).setText(SambaServer.PASSWORD);
			initial.findViewById(R.id.retry_button).performClick();
			Screens.frames(main);
			assertEquals(context.getString(R.string.error_invalid_credentials), ShadowToast.getTextOfLatestToast());
			((EditText) initial.findViewById(R.id.access_password_text)).setText("N3w-secret");
			initial.findViewById(R.id.retry_button).performClick();
			Screens.until(() -> Screens.titles(main.findViewById(R.id.fp_items_navigation_list)).equals("notes.txt\n"));

			// Rejected again while the folder is shown: the refresh asks in the login dialog (SmbAuthDialogHandler).
			server.setPassword("Th1rd-secret");
			Screens.action(main, R.id.action_refresh);
			Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.access_password_text) != null);
			AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.access_password_text)).setText("Th1rd-secret");
			// Written before the login is confirmed, so seeing plan.txt proves a fresh listing
			// after signing in.
			server.file("plan.txt", "plan", System.currentTimeMillis());
			login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.until(() -> Screens.titles(main.findViewById(R.id.fp_items_navigation_list)).contains("plan.txt"));
			assertFalse(login.isShowing());
		} finally {
			// Runs even if the test fails, because the shared server must accept PASSWORD for the
			// tests that follow.
			server.setPassword(SambaServer.PASSWORD);
		}
	}

	@Test
	public void reportsAGoneItemAndEveryFailureWhileOfflineAsOffline() throws Exception {
		String root = add();
		// A missing file and a missing folder both give FPItemNotFoundException while online.
		assertThrows(FPItemNotFoundException.class, () -> open(root + "gone.txt"));
		assertThrows(FPItemNotFoundException.class, () -> list(root + "Gone/"));

		// No active network makes the provider treat itself as offline.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The same missing folder now gives FPConnectivityException with the offline message,
		// instead of not-found.
		FPConnectivityException offline = assertThrows(FPConnectivityException.class, () -> list(root + "Gone/"));
		assertEquals(context.getString(R.string.fp_smb_offline_error), offline.getMessage());
	}
}
