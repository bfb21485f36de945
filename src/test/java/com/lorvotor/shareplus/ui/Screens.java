package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ActionMenuView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.storage.FileWatchListener;
import com.lorvotor.shareplus.AppInitializer;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.logic.sync.SyncService;
import com.lorvotor.shareplus.logic.sync.accounts.GenericAccountService;
import com.lorvotor.utils.AppContextHolder;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sharepointstub.SharePointServer;

/**
 * What the screens' tests share: the app's start-up as SharePlusApplication runs it, once per test
 * (each test has its own application, while the start-up holders keep their first state for the
 * whole run), and the user's taps, with the frames drawn in between so drawers and lists settle.
 */
public final class Screens {
	public static void startApp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		reset(SharePlusApplication.class, null, "initialized", false);
		reset(AppInitializer.class, null, "initialized", false);
		reset(ServiceLocator.class, null, "initialized", false);
		reset(ConfigUpdateManager.class, null, "instance", null);
		reset(AppContextHolder.class, AppContextHolder.getInstance(), "context", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the manifest's application, started again: its start-up ran for the run's first test only
		((SharePlusApplication) ctx).onCreate();
	}

	/** The screen an intent opens, as Android starts it: the activity the package manager resolves it to. */
	static Activity start(Intent intent) throws Exception {
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (target == null) {
			return null;
		}
		Intent explicit = new Intent(intent).setClassName(target.activityInfo.packageName, target.activityInfo.name);
		return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), explicit).setup().get();
	}

	/** The SharePoint stand-in serving the seed, and the app started with its site /sites/test added as "Test". */
	static SharePointServer startWithSite(String seed) throws Exception {
		SharePointServer server = SharePointServer.start(new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)), 0);
		startApp();
		addSite(server.url() + "/sites/test", "Test", AuthType.WindowsBased, "", "");
		return server;
	}

	/** A site as the add-site screen saves it: its account with the user and password, then the site. */
	public static SiteSettings addSite(String url, String name, AuthType signIn, String user, String password) {
		DataManager dm = ServiceLocator.getSyncService();
		ItemFields account = new ItemFields();
		account.setKind(user);
		dm.saveAccount(account, password);
		SiteSettings site = new SiteSettings();
		site.setId(-1);
		site.setTitle(name);
		site.setSiteUrl(url);
		site.setScope(signIn);
		site.setAccount(account);
		dm.addSite(site);
		return site;
	}

	/** The main frame as the splash opens it, with the sidebar closed. */
	public static NavigationActivity openMain() {
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		frames(main);
		return main;
	}

	/** The screen's options menu as the action bar builds it. */
	public static Menu optionsMenu(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The menu that a bar of the window shows (its action bar, or the bar of an action mode), or null. */
	public static Menu barMenu(Activity activity, int bar) {
		frames(activity);
		ViewGroup holder = activity.getWindow().getDecorView().findViewById(bar);
		for (int i = 0; holder != null && holder.isShown() && i < holder.getChildCount(); i++) {
			if (holder.getChildAt(i) instanceof ActionMenuView) {
				return ((ActionMenuView) holder.getChildAt(i)).getMenu();
			}
		}
		return null;
	}

	/** A tap on an entry of the options menu (or of one of its submenus). */
	public static void select(Activity activity, MenuItem item) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		frames(activity);
	}

	/** A tap on the sidebar's row that shows the text, the sidebar opened first as the user does. */
	public static void sidebar(Activity main, String text) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		frames(main);
		for (int id : new int[] { R.id.sidebar, R.id.sidebar_footer }) {
			ListView list = (ListView) main.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (texts(row).equals(text + "\n")) {
					list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
					frames(main);
					return;
				}
			}
		}
		throw new AssertionError("no sidebar row " + text);
	}

	/** A tap on the row of a list or grid that shows the object (the row's item, as its adapter gives it). */
	public static void tapItem(Activity activity, AbsListView list, java.util.function.Predicate<Object> row) {
		frames(activity);
		for (int i = 0; i < list.getCount(); i++) {
			int first = list.getFirstVisiblePosition();
			Object item = list.getItemAtPosition(i);
			if (item != null && row.test(item)) {
				list.performItemClick(list.getChildAt(i - first), i, list.getItemIdAtPosition(i));
				frames(activity);
				return;
			}
		}
		throw new AssertionError("no such row");
	}

	/** The list shown so on the first site's home, opened by taps as the user does from the sites hub; its rows' view. */
	static ListView openList(Activity main, String title) throws Exception {
		tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		until(() -> texts(web).contains(title + "\n"));
		tapItem(main, web, item -> item instanceof SpList && ((SpList) item).getLabel2().equals(title));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		until(() -> list.getAdapter() != null);
		return list;
	}

	/** An app that views any document and web page, as a device has. */
	public static void installViewer() throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		apps.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		apps.addIntentFilterForActivity(viewer, filter);
		IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
		pages.addCategory(Intent.CATEGORY_DEFAULT);
		pages.addDataScheme("http");
		apps.addIntentFilterForActivity(viewer, pages);
	}

	/** A tap on an action of the screen's options menu, which must be offered. */
	public static void action(Activity activity, int id) {
		MenuItem item = optionsMenu(activity).findItem(id);
		assertTrue(item.isVisible());
		select(activity, item);
	}

	/** The folder's "add" action: the system's file picker is asked for a document, and the user picks the file. */
	public static void pick(Activity main, File file) {
		action(main, R.id.action_add_item);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		frames(main);
	}

	/** Edits the opened copy and reports it as the folder watcher does; whole seconds, as the cache records times. */
	public static void edit(File cached, String content) throws Exception {
		long modified = (cached.lastModified() / 1000 + 2) * 1000;
		FileUtils.writeStringToFile(cached, content, StandardCharsets.UTF_8);
		cached.setLastModified(modified);
		((FileWatchListener) CoreRegistry.getInstance().getLocationHandler()).onFileChanged(cached.getParent());
	}

	/**
	 * The sync the app asked Android for, its requests counted since the app's start (the first one
	 * its start's), run as Android runs it: it binds the app's sync service and starts its adapter
	 * with a client of the authority it syncs (SyncContentProvider).
	 */
	public static void sync(int requests) throws Exception {
		String authority = "com.lorvotor.shareplus.sync_adapter";
		assertEquals(requests, ShadowContentResolver.getStatus(GenericAccountService.getAccount(), authority).syncRequests);
		IBinder adapter = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
		CountDownLatch finished = new CountDownLatch(1);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(adapter).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.countDown();
			}
		}, authority, GenericAccountService.getAccount(), new Bundle());
		ShadowBinder.reset();
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// The adapter's thread lets go of the sync only after reporting it finished.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("SyncAdapterThread")) {
				thread.join();
			}
		}
	}

	/** Draws the screen frame by frame for a second, so that drawers and scrolls settle. */
	public static void frames(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			screen.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main thread until the condition holds: background tasks post their results there. */
	public static void until(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The titles of a list's file rows (the title of each row's cursor), one a line. */
	public static String titles(AbsListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Cursor) {
				Cursor row = (Cursor) list.getItemAtPosition(i);
				titles.append(row.getString(row.getColumnIndex("title"))).append('\n');
			}
		}
		return titles.toString();
	}

	/** The texts of the dialog shown last. */
	public static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The texts shown in a view, one a line. */
	public static String texts(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	/** The texts of a view and its children that are set visible, also of rows not on screen. */
	public static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView && view.isShown()) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** A tap on an action of the selection bar that a long press on a list or grid brought up. */
	public static void selectionAction(AbsListView list, int action) {
		list.getRootView().findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void reset(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
