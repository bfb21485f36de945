package com.lorvotor.fileprovider.core.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.dropbox.ui.FPAddDropboxSourceActivityWebView;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.ui.NavigationActivity;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.ui.command.ViewDocumentsCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dropboxstub.DropboxServer;

/**
 * The Dropbox jobs as the user does them, with the app started as SharePlusApplication starts it
 * (ProviderBootstrap registers Dropbox) and its setting "dropboxServer" pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

	private static final String SOURCE = "Dropbox (Ann Lee)";

	private DropboxServer server;
	private NavigationActivity main;

	@Before
	public void startApp() throws Exception {
		server = DropboxServer.start(0);
		server.grant("T", "U", "Ann Lee");
		Screens.startApp();
		// The screens' tasks run where they are started; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("dropboxServer", server.address()).commit();
		Screens.installViewer();
		// The documents screen, as its sidebar row shows it.
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		new ViewDocumentsCommand().execute2(main.getCommandContext());
		Screens.frames(main);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private void put(String path, String content) {
		server.put("U", path, content.getBytes(StandardCharsets.UTF_8));
	}

	private String remote(String path) {
		return new String(server.read("U", path), StandardCharsets.UTF_8);
	}

	/** The sign-in page the intent opens, sending its redirect once the user allowed access. */
	private static Activity signIn(Intent intent, String token, String uid) throws Exception {
		assertEquals(FPAddDropboxSourceActivityWebView.class.getName(), intent.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(FPAddDropboxSourceActivityWebView.class, intent).setup().get();
		WebView web = page.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.dropbox.com/oauth2/authorize?client_id="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
			"https://redirect.example/dropboxAuthFinishCallback#access_token=" + token + "&token_type=bearer&uid=" + uid);
		Screens.frames(page);
		return page;
	}

	/** The account added from the documents screen's "add source" menu: Dropbox (its third source, id 2), then the sign-in page. */
	private void add() throws Exception {
		Screens.select(main, Screens.optionsMenu(main).findItem(2));
		assertTrue(signIn(shadowOf(main).getNextStartedActivity(), "T", "U").isFinishing());
	}

	/** The titles of the rows of the screen's list or grid (sources, or items of a folder). */
	private List<String> titles(int id) {
		AbsListView list = main.findViewById(id);
		List<String> titles = new ArrayList<>();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			titles.add(row instanceof Cursor ? ((Cursor) row).getString(((Cursor) row).getColumnIndex("title")) : null);
		}
		return titles;
	}

	/** A tap on the row of the list or grid that shows the title, once it shows. */
	private void tap(int id, String title) throws Exception {
		Screens.until(() -> { Screens.frames(main); return titles(id).contains(title); });
		AbsListView list = main.findViewById(id);
		int i = titles(id).indexOf(title);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		Screens.frames(main);
	}

	/** The copy of the file the viewer app was started with. */
	private File viewed() throws Exception {
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return new File(view.getData().getPath());
	}

	/** The message of the dialog shown last, answered with its positive button. */
	private static String ok() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	public void addsTheAccountFromTheSignInPageAndRemovesIt() throws Exception {
		add();
		Screens.until(() -> { Screens.frames(main); return titles(R.id.sticky_grid_view).contains(SOURCE); });

		// Checked (a long press starts the selection) and removed once confirmed.
		AbsListView documents = main.findViewById(R.id.sticky_grid_view);
		documents.setItemChecked(titles(R.id.sticky_grid_view).indexOf(SOURCE), true);
		documents.getRootView().findViewById(R.id.action_delete).performClick();
		assertEquals(main.getResources().getQuantityString(R.plurals.fp_confirm_remove_sources, 1), ok());
		Screens.until(() -> { Screens.frames(main); return !titles(R.id.sticky_grid_view).contains(SOURCE); });
	}

	@Test
	public void browsesAFolderAndOpensAFileDownloadedAgainOnlyWhenChanged() throws Exception {
		put("/Docs/a.txt", "first");
		put("/Docs/Sub/b.txt", "second");
		// Dropbox lists the folder in pages.
		server.pageSize = 1;
		add();
		tap(R.id.sticky_grid_view, SOURCE);
		tap(R.id.fp_items_navigation_list, "Docs");
		Screens.until(() -> titles(R.id.fp_items_navigation_list).equals(List.of("a.txt", "Sub")));

		tap(R.id.fp_items_navigation_list, "a.txt");
		assertEquals("first", read(viewed()));
		tap(R.id.fp_items_navigation_list, "a.txt");
		assertEquals("first", read(viewed()));
		put("/Docs/a.txt", "changed");
		tap(R.id.fp_items_navigation_list, "a.txt");
		assertEquals("changed", read(viewed()));
		assertEquals(2, server.calls().stream().filter(call -> call.startsWith("files/download")).count());
	}

	@Test
	public void uploadsIntoTheFolderAndAsksBeforeReplacingAFileOfTheSameName() throws Exception {
		add();
		tap(R.id.sticky_grid_view, SOURCE);
		Screens.until(() -> main.findViewById(R.id.fp_no_items_layout).isShown());
		File picked = new File(Files.createTempDirectory("picked").toFile(), "plan.txt");

		FileUtils.writeStringToFile(picked, "one", StandardCharsets.UTF_8);
		Screens.pick(main, picked);
		assertEquals(main.getString(R.string.file_uploaded), ShadowToast.getTextOfLatestToast());
		assertEquals("one", remote("/plan.txt"));

		FileUtils.writeStringToFile(picked, "two", StandardCharsets.UTF_8);
		Screens.pick(main, picked);
		assertEquals("one", remote("/plan.txt"));
		assertEquals(main.getString(R.string.fp_filename_in_use_replace_confirmation), ok());
		assertEquals("two", remote("/plan.txt"));
	}

	@Test
	public void syncsTheEditedCachedCopyBackAndKeepsAConflictWhenDropboxChangedIt() throws Exception {
		put("/a.txt", "first");
		add();
		tap(R.id.sticky_grid_view, SOURCE);
		tap(R.id.fp_items_navigation_list, "a.txt");
		File cached = viewed();

		Screens.edit(cached, "edited");
		Screens.sync(2);
		assertEquals("edited", remote("/a.txt"));

		put("/a.txt", "theirs");
		Screens.edit(cached, "edited again");
		Screens.sync(3);
		assertEquals("theirs", remote("/a.txt"));
		assertEquals(SyncStatus.Conflict, FileProviderRegistry.getInstance().getStorage().getItems().get(0).getStatus());
	}

	@Test
	public void signsInAgainWhenTheTokenIsRejectedKeepingTheSourceOnlyForTheSameAccount() throws Exception {
		add();
		server.revoke("T");
		server.grant("T2", "U", "Ann Lee");
		put("/a.txt", "first");
		tap(R.id.sticky_grid_view, SOURCE);
		// The folder's view tells that the token was rejected; its Continue opens the sign-in page for this account.
		Button proceed = main.findViewById(R.id.retry_button);
		Screens.until(proceed::isShown);
		proceed.performClick();
		signInAgain("T2", "U");
		Screens.until(() -> titles(R.id.fp_items_navigation_list).equals(List.of("a.txt")));

		// Rejected again while the folder is shown: the refresh asks in the error dialog; another account is refused.
		server.revoke("T2");
		server.grant("V1", "V", "Bob");
		Screens.action(main, R.id.action_refresh);
		assertEquals(main.getString(R.string.fp_token_invalid, "Dropbox_U"), ok());
		Activity page = signInAgain("V1", "V");
		assertEquals(main.getString(R.string.fp_reauthentication_invalid_credentials), ok());
		assertTrue(page.isFinishing());
	}

	/** The sign-in page the app opened for this account, and its result handed back to the app. */
	private Activity signInAgain(String token, String uid) throws Exception {
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("U", intent.getStringExtra("DesiredUId"));
		Activity page = signIn(intent, token, uid);
		shadowOf(main).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Screens.frames(main);
		return page;
	}
}
