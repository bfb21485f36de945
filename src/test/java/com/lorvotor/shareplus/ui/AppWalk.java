package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import sharepointstub.SharePointServer;

/**
 * The README's start command: the SharePoint stand-in with stubs/sharepoint/example-site.xml (on the
 * port -Dport, else a free one), and the app started from its launcher activity. Each step of -Dwalk
 * (comma-separated) taps the view or menu entry that shows the text, else the list row holding it, or,
 * as id=value, types the value into the field with that id (or picks that entry of a spinner). After the
 * start and each step the screen's texts are printed and its picture is written to target/walk/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWalk {
	/** The screens started and not finished, the shown one on top; and the intents that started them. */
	private final Deque<Activity> screens = new ArrayDeque<>();
	private final Map<Activity, IntentForResult> startedBy = new HashMap<>();
	private int shown;

	@Test
	public void walk() throws Exception {
		SharePointServer server = SharePointServer.start(new FileInputStream("stubs/sharepoint/example-site.xml"), Integer.getInteger("port", 0));
		try {
			System.out.println("SharePoint stand-in: " + server.url() + "/sites/demo (user demo, password demo)");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage
			Context app = RuntimeEnvironment.getApplication();
			screens.push(Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
			assertFalse(show().isEmpty());
			for (String step : System.getProperty("walk", "").split(",")) {
				if (!step.trim().isEmpty()) {
					System.out.println("> " + step.trim());
					act(step.trim());
					show();
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Follows the screens started and finished (handing back their results), then shows the top one. */
	private String show() throws Exception {
		for (Activity top = screens.peek(); ; top = screens.peek()) {
			settle(top);
			IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			Activity started = next == null ? null : Screens.start(next.intent);
			if (started != null) {
				if (top.isFinishing()) {
					screens.pop();
				}
				screens.push(started);
				startedBy.put(started, next);
			} else if (top.isFinishing() && screens.size() > 1) {
				screens.pop();
				if (startedBy.get(top).requestCode >= 0) {
					shadowOf(screens.peek()).receiveResult(startedBy.get(top).intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				}
			} else {
				System.out.print(next != null ? "(started outside the app: " + next.intent + ")\n" : "");
				break;
			}
		}
		View screen = screens.peek().getWindow().getDecorView();
		Dialog dialog = dialog();
		StringBuilder text = texts(screen, new StringBuilder());
		if (dialog != null) {
			texts(dialog.getWindow().getDecorView(), text.append("-- dialog --\n"));
		}
		text.append(shown("menu: ", Screens.optionsMenu(screens.peek())));
		text.append(shown("action mode: ", Screens.barMenu(screens.peek(), com.android.internal.R.id.action_context_bar)));
		String name = String.format("target/walk/%02d.png", shown++);
		System.out.println("== " + name + ": " + screens.peek().getClass().getSimpleName() + "\n" + text);
		new File("target/walk").mkdirs();
		try (OutputStream out = new FileOutputStream(name)) {
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(picture);
			screen.draw(canvas);
			if (dialog != null) {
				View box = dialog.getWindow().getDecorView();
				canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
				box.draw(canvas);
			}
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable e) {
			System.out.println("(no picture: " + e + ")");
		}
		return text.toString();
	}

	/** The entries of a menu that the screen shows, after the label, or nothing when it shows none. */
	private static String shown(String label, Menu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(String.valueOf(menu.getItem(i).getTitle()));
			}
		}
		return titles.isEmpty() ? "" : label + String.join(", ", titles) + "\n";
	}

	private void act(String step) {
		Activity top = screens.peek();
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
		if (step.equals("back") && dialog != null) {
			dialog.onBackPressed();
			return;
		} else if (step.equals("back")) {
			top.onBackPressed();
			return;
		}
		int eq = step.indexOf('=');
		View field = eq > 0 ? root.findViewById(top.getResources().getIdentifier(step.substring(0, eq), "id", top.getPackageName())) : null;
		for (int i = 0; field instanceof Spinner && i < ((Spinner) field).getCount(); i++) {
			((Spinner) field).setSelection(step.substring(eq + 1).equals(String.valueOf(((Spinner) field).getItemAtPosition(i))) ? i : ((Spinner) field).getSelectedItemPosition());
		}
		if (field instanceof TextView) {
			((TextView) field).setText(step.substring(eq + 1));
		}
		if (field instanceof TextView || field instanceof Spinner) {
			return;
		}
		View row = null;
		for (View view : views(root, new ArrayList<>())) {
			String shows = view instanceof TextView ? ((TextView) view).getText().toString() : "";
			if (field != null && shows.equals(step.substring(eq + 1)) && rowOf(view) != null) {
				rowOf(view).findViewById(field.getId()).performClick(); // a button of the row showing the value
				return;
			}
			if (field == null && shows.equals(step)) {
				tap(view);
				return;
			}
			row = row == null && shows.contains(step) ? rowOf(view) : row;
		}
		Menu mode = Screens.barMenu(top, com.android.internal.R.id.action_context_bar);
		for (int i = 0; dialog == null && mode != null && i < mode.size(); i++) {
			if (mode.getItem(i).isVisible() && step.contentEquals(mode.getItem(i).getTitle())) {
				((MenuBuilder) mode).performItemAction(mode.getItem(i), 0);
				return;
			}
		}
		Menu menu = Screens.optionsMenu(top);
		for (int i = 0; dialog == null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && step.contentEquals(menu.getItem(i).getTitle())) {
				Screens.select(top, menu.getItem(i));
				return;
			}
		}
		if (row == null) {
			throw new AssertionError("nothing on the screen shows " + step);
		}
		tap(row);
	}

	/** A tap on the list row that holds the view, else on the view or the clickable view holding it. */
	private static void tap(View view) {
		View at = rowOf(view);
		if (at != null) {
			AdapterView<?> list = (AdapterView<?>) at.getParent();
			list.performItemClick(at, list.getPositionForView(at), list.getItemIdAtPosition(list.getPositionForView(at)));
			return;
		}
		for (at = view; !at.isClickable() && at.getParent() instanceof View; at = (View) at.getParent()) {
		}
		(at.isClickable() ? at : view).performClick();
	}

	private static View rowOf(View view) {
		return view.getParent() instanceof AdapterView ? view : view.getParent() instanceof View ? rowOf((View) view.getParent()) : null;
	}

	/** Until the app's work in the background is done and shown (15 s at most), then a second of frames. */
	private static void settle(Activity top) throws Exception {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		Screens.frames(top);
		// the views of fragments taken away, which Robolectric's frames never finish animating away
		for (View view : views(top.getWindow().getDecorView(), new ArrayList<>())) {
			if (view instanceof ViewGroup) {
				((ViewGroup) view).clearDisappearingChildren();
			}
		}
	}

	/** The views on screen, each before its children. */
	private static List<View> views(View view, List<View> into) {
		if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
			into.add(view);
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	/** The texts on screen, one a line; a field shows its id, and its hint while empty. */
	private static StringBuilder texts(View root, StringBuilder text) {
		for (View view : views(root, new ArrayList<>())) {
			CharSequence shows = view instanceof TextView ? ((TextView) view).getText() : "";
			if (view instanceof EditText) {
				String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "?";
				text.append('[').append(id).append("] ").append(shows.length() > 0 ? shows : "(" + ((EditText) view).getHint() + ")").append('\n');
			} else if (shows.length() > 0) {
				text.append(shows).append('\n');
			}
		}
		return text;
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
