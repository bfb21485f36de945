/*
 * Checks that the synchronization screen lists pending changes and that its action dialog resolves
 * them. Setup seeds a server with a task list and a document library, adds the site and keeps the
 * task list on the device, then saves two edits through the same item object read before the first
 * edit, syncing after each, so the second edit rests on a stale copy and is left as a conflict.
 * The test discards that conflict, then adds a local document under a name the server already has
 * and uploads it over the server's file with the conflict's first action. sync, list and byTitle
 * reach DataManager directly, without the screens.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationFragmentTest {

	/**
	 * The task item is the one edited twice in setup; the file's text is what the later replace
	 * must overwrite.
	 */
	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Book the room\"/></List>"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"plan.txt\">the server's plan</File></List></Site></Server>";

	SharePointServer server;
	NavigationActivity main;
	DataManager dm;
	SpList tasks;
	SiteSettings site;

	@Before
	public void start() throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		Screens.startApp();
		site = Screens.addSite(server.url() + "/sites/test", "Test", AuthType.WindowsBased, "", "");
		dm = ServiceLocator.getSyncService();
		tasks = list("Tasks");
		// the list kept on the device, and an edit of a stale copy of its item: a conflict once synced
		dm.syncList(tasks);
		// This one object is used for both saves below, which is what makes the second save out of
		// date.
		SharePointItem read = byTitle("Book the room");
		dm.saveItemFields(read, Collections.<String, Object>singletonMap("Title", "Book the big room"));
		// After this sync the server holds "Book the big room"; the next save still starts from
		// read, so the sync after it reports a conflict instead of overwriting.
		sync();
		dm.saveItemFields(read, Collections.<String, Object>singletonMap("Title", "Book the small room"));
		sync();
		main = Screens.openMain();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * startSync is polled every 50 ms, at most 200 times (about ten seconds); the loop returns
	 * quietly at the limit, so an unfinished sync shows up in later assertions.
	 */
	void sync() throws InterruptedException {
		dm.startSync();
		for (int i = 0; i < 200 && !dm.isSyncIdle(); i++) {
			Thread.sleep(50);
		}
	}

	SpList list(String title) throws Exception {
		// The site root is resolved, its folders are matched by getLabel2 against the title, and
		// the match is resolved into a full list; null is returned when no folder matches.
		for (SpList list : dm.checkPath(dm.resolvePath(site, new SyncMode()), new SyncMode()).getFolders()) {
			if (title.equals(list.getLabel2())) {
				return dm.resolveList(list, new SyncMode());
			}
		}
		return null;
	}

	SharePointItem byTitle(String title) throws Exception {
		// Items are fetched through DataManager for the tasks list and matched by getLabel2; the
		// first match is returned, or null, which the test uses to check what the server keeps.
		for (SharePointItem item : dm.fetchDetails(QueryOptions.Builder.create(tasks, null).build(), SyncMode.ensureCallbacks()).getItems()) {
			if (title.equals(item.getLabel2())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void showsSyncedListsAndPendingChanges() throws Exception {
		Screens.sidebar(main, main.getString(R.string.synchronization));
		GridView changes = (GridView) main.findViewById(android.R.id.list);
		// Each poll runs the screen's frames and then checks that the first three texts are the
		// change's title, its conflict status and the list and site it belongs to.
		Screens.until(() -> { Screens.frames(main); return Screens.texts(changes).startsWith("Book the small room\nConflict with the server version\nTasks in Test\n"); });

		// the change's action button offers what to do with it; discarded, it is gone and the server keeps its value
		((ViewGroup) changes.getChildAt(1)).getChildAt(0).findViewById(R.id.actionButton).performClick();
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner choices = (Spinner) actions.findViewById(R.id.action_spinner);
		assertEquals(2, choices.getCount());
		assertEquals("Keep local version", choices.getItemAtPosition(0));
		assertEquals("Discard", choices.getItemAtPosition(1));
		// Index 1 is Discard, as asserted above; the choice takes effect only when the positive
		// button is pressed.
		choices.setSelection(1);
		actions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until(() -> { Screens.frames(main); return !Screens.texts(changes).contains("Book the small room"); });
		// Discarding leaves no pending change behind.
		assertTrue(dm.getSyncChanges().isEmpty());
		assertTrue(byTitle("Book the big room") != null);

		// a document added on the device under a name the server has: its conflict's Replace uploads it over the server's
		SpList docs = list("Docs");
		// A fresh temporary directory lets the file be named exactly plan.txt, the name the server
		// already has.
		File plan = new File(Files.createTempDirectory("add").toFile(), "plan.txt");
		Files.write(plan.toPath(), "my plan".getBytes(StandardCharsets.UTF_8));
		// The local file is added to Docs under its own name with the library's first content
		// type, which makes the name clash that the next sync reports.
		dm.moveItem(docs, docs.getRelativeWebUrl(), plan.getPath(), plan.getName(), docs.getContentTypes().get(0));
		sync();
		Screens.until(() -> { Screens.frames(main); return Screens.texts(changes).contains("A document named plan already exists on the server."); });
		((ViewGroup) changes.getChildAt(1)).getChildAt(0).findViewById(R.id.actionButton).performClick();
		actions = (AlertDialog) ShadowDialog.getLatestDialog();
		choices = (Spinner) actions.findViewById(R.id.action_spinner);
		assertEquals("Replace document", choices.getItemAtPosition(0));
		actions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Success is judged by the file's content as the server serves it, not by the screen.
		Screens.until(() -> { Screens.frames(main); return serverText("/sites/test/Docs/plan.txt").equals("my plan"); });
		Screens.until(() -> dm.getSyncChanges().isEmpty());
	}

	String serverText(String path) {
		// The file is read over a plain HTTP GET; an IOException is rethrown unchecked so callers
		// need no throws clause.
		try (InputStream in = new URL(server.url() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
