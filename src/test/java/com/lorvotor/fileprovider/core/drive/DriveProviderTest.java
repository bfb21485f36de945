package com.lorvotor.fileprovider.core.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.SubMenu;
import android.widget.AbsListView;

import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.sync.SyncManager;
import com.lorvotor.fileprovider.ui.FPInitialView;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.ui.NavigationActivity;
import com.lorvotor.shareplus.ui.Screens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drivestub.DriveServer;

/**
 * The Drive jobs against the stand-in Drive server, with the app started as SharePlusApplication
 * starts it (ProviderBootstrap registers Drive) and the user's taps on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveProviderTest {

	/** The token type GoogleAccountCredential asks the account for. */
	private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
	private static final Account ANN = new Account("ann@example.com", "com.google");
	private static final int LIST = R.id.fp_items_navigation_list;

	private DriveServer drive;
	private Context context;
	private NavigationActivity main;

	@Before
	public void startApp() throws Exception {
		drive = DriveServer.start("Ann", 0);
		context = RuntimeEnvironment.getApplication();
		Screens.startApp();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("driveRootUrl", drive.url()).commit();
		Screens.installViewer();
		main = Screens.openMain();
		Screens.sidebar(main, main.getString(R.string.action_documents));
	}

	@After
	public void stop() {
		drive.stop();
	}

	/** The device: Google's account type (what Play services brings) and Ann's account on it. */
	private void annOnTheDevice() {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(context));
		accounts.addAuthenticator("com.google");
		accounts.addAccount(ANN);
	}

	/** Google Drive from the documents screen's add-source menu (its entry after SMB's). */
	private void addDrive() {
		SubMenu sources = Screens.optionsMenu(main).findItem(R.id.action_add_fp_source).getSubMenu();
		Screens.select(main, sources.getItem(1));
	}

	/** The answer of the screen the app started for a result (the account chooser, the recovery screen). */
	private void answer(Intent data) throws Exception {
		Screens.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// It is the last of the started screens too.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	/** The recovery screen's answer: Ann allows Drive access, and her account has the token from then on. */
	private void allow(String token) throws Exception {
		Screens.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		AccountManager.get(context).setAuthToken(ANN, SCOPE, token);
		answer(null);
	}

	/** Ann's Drive added, with access granted, and opened from its row. */
	private void annsDrive() throws Exception {
		annOnTheDevice();
		AccountManager.get(context).setAuthToken(ANN, SCOPE, "token-1");
		addDrive();
		answer(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN.name));
		tap(R.id.sticky_grid_view, "Google Drive (Ann)");
	}

	/** A tap on the row of the list (or grid) that shows the title. */
	private void tap(int list, String title) throws Exception {
		Screens.until(() -> titles(list).contains(title + "\n"));
		Screens.tapItem(main, main.findViewById(list), row -> row instanceof Cursor && title.equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("title"))));
	}

	/** The titles of the rows of the list (or grid) shown. */
	private String titles(int list) {
		return Screens.titles(main.findViewById(list));
	}

	/** Opens the file by a tap on its row and returns what the viewer app is given. */
	private Intent open(String title) throws Exception {
		tap(LIST, title);
		return viewed();
	}

	/** What the viewer app is given. */
	private Intent viewed() throws Exception {
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	private static String read(Intent view) throws Exception {
		return FileUtils.readFileToString(new File(view.getData().getPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addsAGoogleAccountFromTheDocumentsScreenAndRemovesIt() throws Exception {
		// Without Google sign-in on the device there is only the error.
		addDrive();
		assertTrue(Screens.dialogText().contains(context.getString(R.string.fp_google_drive_add_source_services_unavailable_error)));
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

		annOnTheDevice();
		addDrive();
		answer(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN.name));
		// Drive access needs her consent first; she gives it on the recovery screen.
		allow("token-1");
		Screens.until(() -> titles(R.id.sticky_grid_view).contains("Google Drive (Ann)\n"));

		// The source is checked (a long press starts the selection) and removed once confirmed.
		AbsListView documents = main.findViewById(R.id.sticky_grid_view);
		for (int i = 0; i < documents.getCount(); i++) {
			documents.setItemChecked(i, documents.getItemAtPosition(i) instanceof Cursor);
		}
		Screens.selectionAction(documents, R.id.action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until(() -> !titles(R.id.sticky_grid_view).contains("Google Drive"));
	}

	@Test
	public void listsMyDriveAndTheSpecialFolders() throws Exception {
		drive.setPageSize(2);
		DriveServer.DriveFile docs = drive.add("root", "Docs", "application/vnd.google-apps.folder", null);
		drive.add("root", "a.txt", "text/plain", "a");
		drive.add("root", "b.txt", "text/plain", "b").starred = true;
		drive.add("root", "old.txt", "text/plain", "old").trashed = true;
		drive.add(docs.id, "inner.txt", "text/plain", "inner");
		drive.add(null, "from Bob.txt", "text/plain", "bob").sharedWithMe = true;

		annsDrive();
		for (String[] folder : new String[][] {{"Shared with me", "from Bob.txt\n"}, {"Starred", "b.txt\n"}, {"Trash", "old.txt\n"}}) {
			tap(LIST, folder[0]);
			Screens.until(() -> titles(LIST).equals(folder[1]));
			main.onBackPressed();
		}
		tap(LIST, "My Drive");
		Screens.until(() -> titles(LIST).equals("Docs\na.txt\nb.txt\n"));
		tap(LIST, "Docs");
		Screens.until(() -> titles(LIST).equals("inner.txt\n"));
	}

	@Test
	public void opensAFileThroughTheCacheAndAGoogleDocumentByItsLink() throws Exception {
		DriveServer.DriveFile notes = drive.add("root", "notes", "text/plain", "first");
		DriveServer.DriveFile plan = drive.add("root", "Plan", "application/vnd.google-apps.document", null);
		annsDrive();
		tap(LIST, "My Drive");

		Intent view = open("notes");
		assertEquals("first", read(view));
		assertEquals("notes.txt", new File(view.getData().getPath()).getName());
		assertEquals("first", read(open("notes")));
		drive.write(notes.id, "second");
		assertEquals("second", read(open("notes")));
		assertEquals(2, drive.log().stream().filter(call -> call.equals("GET /download/" + notes.id)).count());

		view = open("Plan");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(drive.url() + "file/d/" + plan.id + "/view", view.getDataString());
	}

	@Test
	public void uploadsIntoTheFolderAndAsksBeforeReplacingAFileOfTheSameName() throws Exception {
		annsDrive();
		tap(LIST, "My Drive");
		Screens.until(() -> main.findViewById(R.id.fp_no_items_layout).isShown());
		File picked = new File(Files.createTempDirectory("picked").toFile(), "It's here.txt");
		// Larger than one 512 KiB chunk.
		String content = "x".repeat(600 * 1024);
		FileUtils.writeStringToFile(picked, content, StandardCharsets.UTF_8);

		Screens.pick(main, picked);
		Screens.until(() -> context.getString(R.string.file_uploaded).equals(ShadowToast.getTextOfLatestToast()));
		DriveServer.DriveFile uploaded = drive.find("root", "It's here.txt");
		assertEquals(content, drive.read(uploaded.id));
		assertEquals("text/plain", uploaded.mimeType);
		Screens.until(() -> titles(LIST).equals("It's here.txt\n"));

		FileUtils.writeStringToFile(picked, "replaced", StandardCharsets.UTF_8);
		Screens.pick(main, picked);
		Screens.until(() -> Screens.dialogText().contains(context.getString(R.string.fp_filename_in_use_replace_confirmation)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until(() -> drive.read(uploaded.id).equals("replaced"));
	}

	@Test
	public void syncsAnEditedCachedFileBackAndKeepsAConflictUntilRetried() throws Exception {
		DriveServer.DriveFile notes = drive.add("root", "notes.txt", "text/plain", "first");
		annsDrive();
		tap(LIST, "My Drive");
		File cached = new File(open("notes.txt").getData().getPath());

		Screens.edit(cached, "edited");
		Screens.sync(2);
		assertEquals("edited", drive.read(notes.id));

		Screens.edit(cached, "edited again");
		drive.write(notes.id, "changed on the web");
		Screens.sync(3);
		assertEquals("changed on the web", drive.read(notes.id));
		SyncManager transfers = FileProviderRegistry.getInstance().getStorage();
		assertEquals(SyncStatus.Conflict, transfers.getItems().get(0).getStatus());
		// Kept until the user retries from the transfers screen: her copy then replaces the web's.
		assertTrue(transfers.retryUpload("GoogleDrive_ann@example.com/" + notes.id));
		Screens.sync(4);
		assertEquals("edited again", drive.read(notes.id));
	}

	@Test
	public void signsInAgainWhenDriveAccessIsWithdrawn() throws Exception {
		drive.add("root", "notes.txt", "text/plain", "notes");
		annsDrive();
		// Access withdrawn: the folder asks in its view (AuthViewHandler), the recovery screen grants it again.
		AccountManager.get(context).invalidateAuthToken("com.google", "token-1");
		tap(LIST, "My Drive");
		FPInitialView initial = main.findViewById(R.id.fp_initial_view);
		Screens.until(() -> Screens.texts(initial).contains(context.getString(R.string.$continue)));
		initial.findViewById(R.id.retry_button).performClick();
		allow("token-2");
		Screens.until(() -> titles(LIST).equals("notes.txt\n"));

		// Withdrawn again while the folder is shown: opening the file asks in a dialog (AuthPromptHandler).
		AccountManager.get(context).invalidateAuthToken("com.google", "token-2");
		tap(LIST, "notes.txt");
		Screens.until(() -> Screens.dialogText().contains(context.getString(R.string.$continue)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		allow("token-3");
		assertEquals("notes", read(viewed()));
	}
}
