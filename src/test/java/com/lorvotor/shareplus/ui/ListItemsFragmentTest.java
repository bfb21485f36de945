package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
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
import org.robolectric.shadows.ShadowPopupMenu;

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
			seed.append("<File name=\"doc").append(i < 10 ? "0" : "").append(i).append(".txt\">text ").append(i).append("</File>");
		}
		seed.append("</List><List title=\"Notes\" template=\"101\"><File name=\"first.txt\">first</File></List></Site></Server>");
		server = Screens.startWithSite(seed.toString());
		main = Screens.openMain();
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> web.getAdapter() != null);
		Screens.tapItem(main, web, item -> item instanceof SpList && ((SpList) item).getLabel2().equals("Docs"));
		list = (ListView) main.findViewById(android.R.id.list);
		Screens.until(() -> list.getAdapter() != null);
	}

	/** Whether the list, read from the server, holds an item of that title. */
	boolean serverHas(String title) {
		try {
			SpList docs = ((ItemListAdapter) list.getAdapter()).getItems().get(0).getSource().getSite();
			for (Object item : ServiceLocator.getSyncService().fetchDetails(new QueryOptions(docs), SyncMode.ensureCallbacks()).getItems()) {
				if (((SharePointItem) item).getTitle().equals(title)) {
					return true;
				}
			}
			return false;
		} catch (DataManagerException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void freeEditionShowsTenItemsAndTheSubscriptionPanel() throws Exception {
		Screens.frames(main);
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
		Screens.installViewer();
		Screens.tapItem(main, list, item -> true);
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text 1", new String(Files.readAllBytes(Paths.get(view.getData().getPath())), StandardCharsets.UTF_8));
	}

	@Test
	public void keptOnDeviceTheListIsReadAgainFromItsSync() throws Exception {
		Screens.sidebar(main, main.getString(R.string.action_sites));
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(web).contains("Notes"));
		Screens.tapItem(main, web, item -> item instanceof SpList && ((SpList) item).getLabel2().equals("Notes"));
		ListView notes = (ListView) main.findViewById(android.R.id.list);
		Screens.until(() -> Screens.texts(notes).startsWith("first\n"));
		SpList docs = ((ItemListAdapter) notes.getAdapter()).getItems().get(0).getSource().getSite();
		WebHomeFragmentTest.put(server.url() + "/sites/test/Notes/second.txt", "second");
		Screens.select(main, Screens.optionsMenu(main).findItem(R.id.action_keep_on_device));
		Screens.until(() -> ServiceLocator.getSyncService().hasListStats(docs.getName()) && ServiceLocator.getSyncService().isSyncIdle());
		// the finished sync has the screen read the list again: the new document shows
		Screens.until(() -> { Screens.frames(main); return Screens.texts(notes).contains("second\n"); });
	}

	@Test
	public void detailButtonShowsTheItemsActionsAndProperties() throws Exception {
		Screens.frames(main);
		list.getChildAt(0).findViewById(R.id.celldetailbutton).performClick();
		Screens.frames(main);
		Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.properties_drawer);
		assertTrue(panel instanceof ItemPropertiesPanel);
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
		// the item's name, its default action and its properties
		assertTrue(Screens.texts(main.findViewById(R.id.properties_drawer)).startsWith("doc01\nView document\nProperties\nName\ndoc01.txt\n"));
	}

	@Test
	public void addMenuOffersTheListsContentTypes() throws Exception {
		Screens.frames(main);
		shadowOf(main).clickMenuItem(R.id.action_add_item);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(2, menu.getMenu().size());
		assertEquals("Document", menu.getMenu().getItem(0).getTitle().toString());
		assertEquals("Folder", menu.getMenu().getItem(1).getTitle().toString());
		// a new folder, named in the dialog, is made on the server and listed
		MenuItem folder = menu.getMenu().getItem(1);
		folder.getClass().getMethod("invoke").invoke(folder);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.add_folder_name_text)).setText("Plans");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until(() -> serverHas("Plans"));
	}
}
