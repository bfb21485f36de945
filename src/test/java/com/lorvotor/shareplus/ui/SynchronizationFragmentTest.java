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
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationFragmentTest {

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Book the room\"/></List></Site></Server>";

	SharePointServer server;
	NavigationActivity main;
	DataManager dm;
	SpList tasks;

	@Before
	public void start() throws Exception {
		server = SharePointServer.start(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)), 0);
		Screens.startApp();
		SiteSettings site = Screens.addSite(server.url() + "/sites/test", "Test", AuthType.WindowsBased, "", "");
		dm = ServiceLocator.getSyncService();
		tasks = dm.resolveList(dm.checkPath(dm.resolvePath(site, new SyncMode()), new SyncMode()).getFolders().get(0), new SyncMode());
		// the list kept on the device, and an edit of a stale copy of its item: a conflict once synced
		dm.syncList(tasks);
		SharePointItem read = byTitle("Book the room");
		dm.saveItemFields(read, Collections.<String, Object>singletonMap("Title", "Book the big room"));
		sync();
		dm.saveItemFields(read, Collections.<String, Object>singletonMap("Title", "Book the small room"));
		sync();
		main = Screens.openMain();
	}

	@After
	public void stop() {
		server.stop();
	}

	void sync() throws InterruptedException {
		dm.startSync();
		for (int i = 0; i < 200 && !dm.isSyncIdle(); i++) {
			Thread.sleep(50);
		}
	}

	SharePointItem byTitle(String title) throws Exception {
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
		Screens.until(() -> { Screens.frames(main); return Screens.texts(changes).startsWith("Book the small room\nConflict with the server version\nTasks in Test\n"); });

		// the change's action button offers what to do with it; discarded, it is gone and the server keeps its value
		((ViewGroup) changes.getChildAt(1)).getChildAt(0).findViewById(R.id.actionButton).performClick();
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner choices = (Spinner) actions.findViewById(R.id.action_spinner);
		assertEquals(2, choices.getCount());
		assertEquals("Keep local version", choices.getItemAtPosition(0));
		assertEquals("Discard", choices.getItemAtPosition(1));
		choices.setSelection(1);
		actions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until(() -> { Screens.frames(main); return !Screens.texts(changes).contains("Book the small room"); });
		assertTrue(dm.getSyncChanges().isEmpty());
		assertTrue(byTitle("Book the big room") != null);
	}
}
