/*
 * Drives the app's screens and commands under Robolectric against a local server built from SEED.
 * Each test starts the server, starts the app, adds the team site and builds NavigationActivity,
 * whose CommandContext runs the commands. The helpers find lists, items, menus, dialogs and form
 * rows, and Screens.until waits while background work finishes. Results are checked on the server
 * side, through dm with callbacks or by fetching a file's URL, and on screen through dialogs,
 * toasts and started intents.
 */
package com.lorvotor.shareplus.ui.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.Screens;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.AddItemActivity;
import com.lorvotor.shareplus.ui.EditItemActivity;
import com.lorvotor.shareplus.ui.NavigationActivity;
import com.lorvotor.shareplus.ui.model.FileModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import sharepointstub.SharePointServer;

/**
 * The jobs a user starts from the main menu, a list screen's menu or an item's menu, run by the
 * commands CommandRegistry creates, against the SharePoint stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CommandJobsTest {
	/**
	 * One site with four lists. A library holds a .docx and a .txt file, and an item list has a
	 * choice field and a number field. A pages library gives its page an absolute URL, which the
	 * browser test expects verbatim. A task list carries a content type.
	 */
	static final String SEED = "<Server><Site url=\"/sites/team\" title=\"Team\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"report.docx\">draft report</File><File name=\"notes.txt\">first notes</File></List>"
			+ "<List title=\"Issues\" template=\"100\"><Field Name=\"Priority\" DisplayName=\"Priority\" Type=\"Choice\">"
			+ "<CHOICES><CHOICE>High</CHOICE><CHOICE>Low</CHOICE></CHOICES></Field><Field Name=\"Hours\" DisplayName=\"Hours\" Type=\"Number\"/>"
			+ "<Item Title=\"Printer jams\" Priority=\"High\"/></List>"
			+ "<List title=\"Pages\" template=\"119\"><ContentType id=\"0x010108\" name=\"Wiki Page\"/>"
			+ "<File name=\"Home.aspx\" EncodedAbsUrl=\"http://127.0.0.1/sites/team/Pages/Home.aspx\">welcome</File></List>"
			+ "<List title=\"Approvals\" template=\"107\"><ContentType id=\"0x0108010064E42B14ADA442C78E98D686760A8493\" name=\"Workflow Task\"/>"
			+ "<Item Title=\"Approve the budget\"/></List>"
			+ "</Site></Server>";

	/**
	 * Rebuilt in start() for each test, in the order server, app, site, activity, host.
	 */
	SharePointServer server;
	DataManager dm;
	SiteSettings site;
	NavigationActivity activity;
	CommandContext host;

	/** A fresh start of the app on this test's application, as a new process makes it. */
	static DataManager startApp() throws Exception {
		Screens.startApp();
		return ServiceLocator.getSyncService();
	}

	@Before
	public void start() throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		dm = startApp();
		// The site is added after the app starts and before the activity is built, so the main
		// screen opens with it.
		site = Screens.addSite(server.url() + "/sites/team", "Team", AuthType.WindowsBased, null, null);
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		host = activity.getCommandContext();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Until the latest dialog is one that is not a progress indicator. */
	static Dialog awaitDialog() throws Exception {
		// Progress dialogs are skipped so callers get the dialog with the outcome, not the spinner
		// shown while work runs.
		Screens.until(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Same polling as the data manager test: up to 200 × 50 ms, then it returns whether or not the
	 * sync is idle.
	 */
	void sync() throws InterruptedException {
		dm.startSync();
		for (int i = 0; i < 200 && !dm.isSyncIdle(); i++) {
			Thread.sleep(50);
		}
	}

	String serverFile(String path) throws Exception {
		// Read straight from the server, so the text is what the server stores, not a cached copy.
		try (InputStream in = new URL(server.url() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	SpList list(String title) throws Exception {
		SiteLibrary root = dm.resolvePath(site, SyncMode.ensureCallbacks());
		// Finds the list by its shown title, then resolves it with callbacks so the command or
		// query gets the full list.
		for (SpList list : dm.checkPath(root, SyncMode.ensureCallbacks()).getFolders()) {
			if (list.getLabel2().equals(title)) {
				return dm.resolveList(list, SyncMode.ensureCallbacks());
			}
		}
		throw new AssertionError(title);
	}

	/** The item as the server has it now, or null. */
	SharePointItem item(String list, String title) throws Exception {
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(list(list), null).build(), SyncMode.ensureCallbacks()).getItems()) {
			if (title.equals(item.getLabel2())) {
				return item;
			}
		}
		// Returning null instead of failing lets the deletion test wait for the item to disappear.
		return null;
	}

	/** The item's menu as the list screen builds it, and the command of the given type in it. */
	static Command menu(SharePointItem item, CommandType type, Fragment screen) {
		// Builds the commands for the item's model the way the list screen does. The screen may be
		// null for commands that need no list screen, and a type that is not offered yields null,
		// which some tests assert.
		for (Command command : CommandRegistry.getInstance().createForItems(
				ServiceLocator.getLogicEvents().listChildren(ServiceLocator.getLogicService().resolveDocument(item)), (com.lorvotor.shareplus.ui.BaseContentFragment<?>) screen)) {
			if (command.getType() == type) {
				return command;
			}
		}
		return null;
	}

	Intent started() {
		// Takes the next intent the application started, so two calls in a row return two
		// different intents.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts the list's rows show. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asking the adapter for every position with no view to reuse inflates every row,
			// including rows off screen.
			Screens.texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	static String shown(Dialog dialog) {
		// Collects every text in the dialog's window, joined by spaces, for contains() checks on
		// titles and messages.
		return String.join(" ", Screens.texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
	}

	String text(int id) {
		return activity.getString(id);
	}

	/** Closes the sidebar the main screen opens with, running its slide frame by frame. */
	void closeSidebar() {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		// Closing the drawer animates it; each step advances the main looper 50 ms and lets the
		// drawer scroll, up to 30 steps (1.5 s).
		for (int i = 0; i < 30 && drawer.isDrawerOpen(Gravity.START); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
	}

	/** Opens the list screen as a tap on the list does, and waits for its rows. */
	Fragment openList(String title) throws Exception {
		// Opening the screen through ViewListCommand is the same path a tap on the list takes.
		ViewListCommand view = CommandRegistry.getInstance().create(CommandType.ViewList);
		view.setItem(list(title));
		view.execute2(host);
		closeSidebar();
		Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		// Waits until the fragment has a view and its list has at least one row, so an empty list
		// would never satisfy it.
		Screens.until(() -> screen.getView() != null && ((ListView) screen.getView().findViewById(android.R.id.list)).getCount() > 0);
		return screen;
	}

	static List<String> rows(Fragment screen) {
		return rows((ListView) screen.getView().findViewById(android.R.id.list));
	}

	/** Picks the type from the list screen's add menu. */
	static void add(Fragment screen, String type) {
		// The add action opens a popup. Its entry with the given title is run, and an entry that
		// is missing fails the test.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_item));
		MenuBuilder menu = (MenuBuilder) ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (type.equals(menu.getItem(i).getTitle().toString())) {
				menu.performItemAction(menu.getItem(i), 0);
				return;
			}
		}
		throw new AssertionError(type);
	}

	/** Answers the file picker the screen opened with the file. */
	void pick(File file) {
		// The screen must have asked for content; the answer is RESULT_OK with the file's URI, as
		// a real picker returns it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static File file(String name, String text) throws Exception {
		// Each call uses its own temporary directory, so the same name can be picked twice with
		// different text, as the replace test does.
		File file = new File(Files.createTempDirectory("picked").toFile(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The form's row titled so: its edit box, focused as a tap leaves it. */
	static EditText field(Activity form, String title) {
		ViewGroup cells = form.findViewById(R.id.scroll_layout);
		for (int i = 0; i < cells.getChildCount(); i++) {
			View cell = cells.getChildAt(i);
			// Rows are matched on their property label. The returned box is focused, as after a
			// tap, before text is typed into it.
			if (title.equals(((TextView) cell.findViewById(R.id.item_detail_property)).getText().toString())) {
				EditText text = cell.findViewById(R.id.edit_simple_text);
				text.requestFocus();
				return text;
			}
		}
		throw new AssertionError(title);
	}

	static Activity form(Class<? extends Activity> type, Intent intent) throws Exception {
		Activity form = Robolectric.buildActivity(type, intent).setup().get();
		// Waits until the form has added its field rows, which arrive after setup.
		Screens.until(() -> ((ViewGroup) form.findViewById(R.id.scroll_layout)).getChildCount() > 0);
		return form;
	}

	/** The main screen's options menu as its action bar holds it. */
	Menu optionsMenu() {
		// Invalidating first makes the menu reflect the current configuration, such as whether
		// feedback is offered.
		activity.invalidateOptionsMenu();
		return Screens.barMenu(activity, com.android.internal.R.id.action_bar);
	}

	@Test
	public void feedbackAndIssuesAreMailedWhereTheConfigurationOffersThem() throws Exception {
		// Feedback is hidden until the sharing configuration is applied.
		assertFalse(optionsMenu().findItem(R.id.send_feedback).isVisible());

		// Once applied, both mail entries appear, and their intents carry the configured recipient
		// and body.
		ConfigHolder.getInstance().getSharingConfig().apply(true, Map.of("To", "help@mail.example", "Subject", "[FeedbackType]", "Body", "Sent from the app"));
		assertTrue(optionsMenu().findItem(R.id.report_issue).isVisible());
		shadowOf(activity).clickMenuItem(R.id.send_feedback);
		Intent feedback = started();
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertEquals("help@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Sent from the app", feedback.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.report_issue);
		Intent issue = started();
		assertEquals("help@mail.example", issue.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The issue report also attaches a stream, where the feedback mail has none.
		assertNotNull(issue.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aPageOpensInTheBrowserAndAnOfficeDocumentInOfficeOnline() throws Exception {
		menu(item("Pages", "Home"), CommandType.ViewWebContent, null).execute2(host);
		// The page's command opens the absolute URL given in the seed.
		assertEquals("http://127.0.0.1/sites/team/Pages/Home.aspx", started().getStringExtra("TargetUrl"));
		// The online editor is offered for the .docx file but not for the .txt one.
		assertNull(menu(item("Docs", "notes"), CommandType.OpenMSOfficeOnline, null));
		SharePointItem report = item("Docs", "report");
		menu(report, CommandType.OpenMSOfficeOnline, null).execute2(host);
		// The editor URL is built from the server's base, the layouts frame page, the item's URL
		// and action=default.
		assertEquals(server.url() + "/sites/team/_layouts/15/WopiFrame.aspx?sourcedoc=" + report.getUrl() + "&action=default",
				started().getStringExtra("TargetUrl"));
	}

	@Test
	public void propertiesAreEditedInTheForm() throws Exception {
		tap(itemMenu(openList("Issues"), "Printer jams"), R.string.edit_properties);
		Activity form = form(EditItemActivity.class, started());
		// The action bar's custom view acts as the form's done button.
		View done = form.getActionBar().getCustomView();

		// A required field left empty is refused.
		field(form, "Title").setText("");
		done.performClick();
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains("Title"));
		assertFalse(form.isFinishing());

		// Leaving with changes asks first; the user keeps editing.
		field(form, "Title").setText("Printer jams daily");
		form.onBackPressed();
		AlertDialog unsaved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shown(unsaved).contains(text(R.string.edit_unsave_changes_dialog_msg)));
		// The positive button of the unsaved-changes dialog keeps the form open for further
		// editing.
		unsaved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(form.isFinishing());

		done.performClick();
		Screens.until(form::isFinishing);
		sync();
		// Saving the new title leaves the untouched Priority as "High" on the server after the
		// sync.
		assertEquals("High", item("Issues", "Printer jams daily").getProperties().get("ows_Priority"));
	}

	@Test
	public void aDecimalTypedWithADotIsSavedAsTypedWhereTheLocaleWritesADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma. The value typed with a dot must still
		// reach the server as "2.5".
		Locale.setDefault(Locale.GERMANY);
		try {
			tap(itemMenu(openList("Issues"), "Printer jams"), R.string.edit_properties);
			Activity form = form(EditItemActivity.class, started());
			field(form, "Hours").setText("2.5");
			form.getActionBar().getCustomView().performClick();
			Screens.until(form::isFinishing);
			sync();
			assertEquals("2.5", item("Issues", "Printer jams").getProperties().get("ows_Hours"));
		} finally {
			// The default locale is restored even if the test fails, so later tests keep their own
			// locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void anItemIsAddedThroughTheForm() throws Exception {
		// The add menu offers "Item" for this list; saving the form and syncing creates the item
		// on the server.
		add(openList("Issues"), "Item");
		Activity form = form(AddItemActivity.class, started());
		field(form, "Title").setText("Toner is low");
		form.getActionBar().getCustomView().performClick();
		Screens.until(form::isFinishing);
		sync();
		assertNotNull(item("Issues", "Toner is low"));
	}

	@Test
	public void aFolderIsAddedWhenItsNameIsValidAndNew() throws Exception {
		Fragment docs = openList("Docs");
		add(docs, "Folder");
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.add_folder_name_text)).setText("Q1/Q2");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains(text(R.string.add_folder_error_invalid_name_message)));
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) name.findViewById(R.id.add_folder_name_text)).setText("Drafts");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new folder appears as a row on the screen and as an item on the server.
		Screens.until(() -> rows(docs).contains("Drafts"));
		assertNotNull(item("Docs", "Drafts"));

		add(docs, "Folder");
		name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.add_folder_name_text)).setText("Drafts");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The duplicate name is found only after a round trip, so the error dialog is awaited
		// behind the progress dialog.
		assertTrue(shown(awaitDialog()).contains(text(R.string.add_folder_error_duplicated_message)));
	}

	@Test
	public void aDocumentIsUploadedThenReplaced() throws Exception {
		Fragment docs = openList("Docs");
		add(docs, "Document");
		pick(file("minutes.txt", "minutes of the meeting"));
		// Picking the file queues an upload; the wait ends once a sync change is recorded, and the
		// sync then uploads it.
		Screens.until(() -> !dm.getSyncChanges().isEmpty());
		sync();
		assertEquals("minutes of the meeting", serverFile("/sites/team/Docs/minutes.txt"));

		menu(item("Docs", "minutes"), CommandType.ReplaceDocument, docs).execute2(host);
		pick(file("minutes.txt", "corrected minutes"));
		// A replacement reports success with the saved toast; the content reaches the server only
		// after the next sync.
		Screens.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals(text(R.string.item_saved_toast)));
		sync();
		assertEquals("corrected minutes", serverFile("/sites/team/Docs/minutes.txt"));
	}

	@Test
	public void aReplacementThatCannotBeQueuedShowsItsErrorWithoutTheProgress() throws Exception {
		Fragment docs = openList("Docs");
		ReplaceDocumentCommand replace = (ReplaceDocumentCommand) menu(item("Docs", "notes"), CommandType.ReplaceDocument, docs);
		replace.execute2(host);
		// The copy of the picked file is gone before the upload queues it.
		replace.onFileSelected(new FileModel(new File(activity.getCacheDir(), "gone.txt").getPath(), "notes.txt"));
		awaitDialog();
		// Once the error dialog is up, no progress dialog may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	/** The menu of the action mode that the detail button of the row showing the title brings up. */
	Menu itemMenu(Fragment screen, String title) {
		// Only rows currently laid out are searched; the row's detail button starts the action
		// mode whose bar holds the item's menu.
		ListView list = screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screens.texts(list.getChildAt(i), new ArrayList<>()).contains(title)) {
				list.getChildAt(i).findViewById(R.id.celldetailbutton).performClick();
				return Screens.barMenu(activity, com.android.internal.R.id.action_context_bar);
			}
		}
		throw new AssertionError(title);
	}

	/** The entry of the menu that shows the string, or null. */
	MenuItem entry(Menu menu, int title) {
		for (int i = 0; i < menu.size(); i++) {
			// Compares the localized string, and returns null when the entry is absent, which
			// tests use to assert that a command is hidden.
			if (text(title).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void tap(Menu menu, int title) {
		((MenuBuilder) menu).performItemAction(entry(menu, title), 0);
	}

	@Test
	public void aDocumentIsCheckedOutCheckedInWithACommentAndItsCheckOutDiscarded() throws Exception {
		Menu menu = itemMenu(openList("Docs"), "notes");
		// Before a check-out, check-in is not offered.
		assertNull(entry(menu, R.string.check_in));
		tap(menu, R.string.check_out);
		// the item's menu follows the server without a refresh
		Screens.until(() -> entry(menu, R.string.check_out) == null && entry(menu, R.string.discard_check_out) != null);
		assertTrue(item("Docs", "notes").isCheckedOut());

		tap(menu, R.string.check_in);
		AlertDialog checkIn = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) checkIn.findViewById(R.id.check_in_message)).setText("typos fixed");
		// The check-in dialog takes a comment, and its keep-check-out box starts unchecked, so the
		// document is released.
		assertFalse(((CheckBox) checkIn.findViewById(R.id.keep_check_out_checkbox)).isChecked());
		checkIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> entry(menu, R.string.check_out) != null);
		assertFalse(item("Docs", "notes").isCheckedOut());

		tap(menu, R.string.check_out);
		Screens.until(() -> entry(menu, R.string.discard_check_out) != null);
		// Discarding asks for confirmation first, and the item is no longer checked out
		// afterwards.
		tap(menu, R.string.discard_check_out);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shown(confirm).contains(text(R.string.confirm_discard_check_out_message)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> entry(menu, R.string.check_out) != null);
		assertFalse(item("Docs", "notes").isCheckedOut());
	}

	@Test
	public void anItemIsDeletedFromItsMenuOnceConfirmed() throws Exception {
		Fragment issues = openList("Issues");
		Menu menu = itemMenu(issues, "Printer jams");
		// the detail button shows the item's properties beside its menu
		assertTrue(Screens.texts(activity.findViewById(R.id.properties_drawer), new ArrayList<>()).containsAll(List.of("Priority", "High")));
		// Delete is the last entry of the item's menu.
		assertEquals(text(R.string.delete_item), menu.getItem(menu.size() - 1).getTitle().toString());
		tap(menu, R.string.delete_item);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shown(confirm).contains(text(R.string.confirm_delete_item)));
		// The negative button cancels, and the item is still on the server.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(item("Issues", "Printer jams"));

		tap(menu, R.string.delete_item);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming, the test waits until the server no longer has the item and the screen
		// no longer lists its row.
		Screens.until(() -> item("Issues", "Printer jams") == null);
		Screens.until(() -> !rows(issues).contains("Printer jams"));
	}

	@Test
	public void theFreeEditionEditsANintexTaskInTheFormAndIsOfferedTheNintexBanner() throws Exception {
		SharePointItem task = item("Approvals", "Approve the budget");
		// This edition does not offer the task-specific edit command, only the ordinary edit
		// command.
		assertNull(menu(task, CommandType.EditNintexTask, null));
		assertNotNull(menu(task, CommandType.EditItem, null));

		menu(task, CommandType.ViewItemDetail, null).execute2(host);
		// Idling the main looper lets the detail screen's fragment commit and lay out before the
		// banner is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View banner = activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.nintex_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.findViewById(R.id.banner_button).performClick();
		Intent learnMore = started();
		// The banner's button starts a view intent for the product page.
		assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
		assertEquals("http://www.product.example", learnMore.getDataString());
	}
}
