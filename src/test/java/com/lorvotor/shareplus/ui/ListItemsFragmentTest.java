package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SpList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class ListItemsFragmentTest {

	SharePointServer server;
	NavigationActivity main;
	ListView list;

	@Before
	public void start() throws Exception {
		StringBuilder seed = new StringBuilder("<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\"><List title=\"Docs\" template=\"101\">");
		for (int i = 1; i <= 12; i++) {
			// Numbers below ten get a leading zero, so i = 9 gives doc09.txt and i = 12 gives
			// doc12.txt, each holding "text " and its number.
			seed.append("<File name=\"doc").append(i < 10 ? "0" : "").append(i).append(".txt\">text ").append(i).append("</File>");
		}
		seed.append("</List><List title=\"Notes\" template=\"101\"><File name=\"first.txt\">first</File></List></Site></Server>");
		server = Screens.startWithSite(seed.toString());
		main = Screens.openMain();
		list = Screens.openList(main, "Docs");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void freeEditionShowsTenItemsAndTheSubscriptionPanel() throws Exception {
		Screens.frames(main);
		// Twelve files are served, but only ten rows are listed; frames runs first so the adapter
		// has settled.
		assertEquals(10, list.getAdapter().getCount());
		View panel = main.findViewById(R.id.subscription_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// the subscription is bought through the store, which this device lacks: still the free edition
		panel.findViewById(R.id.banner_button).performClick();
		Screens.until(() -> Screens.dialogText().contains(main.getString(R.string.google_service_unavailable_error)));
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void opensADocument() throws Exception {
		// Without an installed viewer, the view intent for the document would have no activity to
		// resolve to.
		Screens.installViewer();
		// The predicate accepts any item, so the first row is tapped; its content "text 1" is
		// checked at the end.
		Screens.tapItem(main, list, item -> true);
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The intent points at a local copy of the file, whose bytes must equal the served
		// content.
		assertEquals("text 1", new String(Files.readAllBytes(Paths.get(view.getData().getPath())), StandardCharsets.UTF_8));
	}

	@Test
	public void keptOnDeviceTheListIsReadAgainFromItsSync() throws Exception {
		// The sites hub is shown again because openList starts its taps from the hub's grid.
		Screens.sidebar(main, main.getString(R.string.action_sites));
		ListView notes = Screens.openList(main, "Notes");
		Screens.until(() -> Screens.texts(notes).startsWith("first\n"));
		// Names the list through the first row's source; that name keys the sync's stats.
		SpList docs = ((ItemListAdapter) notes.getAdapter()).getItems().get(0).getSource().getSite();
		// Added on the server after the first read, so only a fresh read of the list can show it.
		WebHomeFragmentTest.put(server.url() + "/sites/test/Notes/second.txt", "second");
		Screens.select(main, Screens.optionsMenu(main).findItem(R.id.action_keep_on_device));
		// Waiting for idle as well as the stats means the sync has finished, not just started.
		Screens.until(() -> ServiceLocator.getSyncService().hasListStats(docs.getName()) && ServiceLocator.getSyncService().isSyncIdle());
		// the finished sync has the screen read the list again: the new document shows
		Screens.until(() -> { Screens.frames(main); return Screens.texts(notes).contains("second\n"); });
		Screens.select(main, Screens.optionsMenu(main).findItem(R.id.action_remove_from_device));
		// Removing the list from the device drops its stats.
		Screens.until(() -> !ServiceLocator.getSyncService().hasListStats(docs.getName()));
	}
}
