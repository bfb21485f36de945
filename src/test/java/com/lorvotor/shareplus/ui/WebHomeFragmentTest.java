package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SpList;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class WebHomeFragmentTest {

	static final String SEED = "<Server>"
			+ "<Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"a.txt\">alpha</File><File name=\"b.txt\">beta</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Write the budget\"/></List>"
			+ "<Web url=\"team\" title=\"Team\"/></Site>"
			+ "</Server>";

	SharePointServer server;
	NavigationActivity main;

	@Before
	public void start() throws Exception {
		server = Screens.startWithSite(SEED);
		main = Screens.openMain();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void showsTheSubsitesLibrariesAndLists() throws Exception {
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		assertTrue(content() instanceof WebHomeFragment);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> web.getAdapter() != null);
		Screens.frames(main);
		assertEquals("Team\nDocs\n2 items\nTasks\n1 item\n", Screens.texts(web));

		// a document added on the server shows in the count once the screen is refreshed
		put(server.url() + "/sites/test/Docs/c.txt", "gamma");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Screens.until(() -> Screens.texts(web).contains("3 items"));
	}

	@Test
	public void listOverflowKeepsOnDeviceAndMarksFavourite() throws Exception {
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(web).contains("Docs"));
		assertEquals(View.GONE, row(web, "Docs").findViewById(R.id.sync_icon).getVisibility());
		SpList docs = overflow(web, "Docs");
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorite_add));
		Screens.until(() -> ServiceLocator.getSyncService().isFavorite(docs.getLabel()));

		overflow(web, "Docs");
		menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_keep_on_device));
		Screens.until(() -> ServiceLocator.getSyncService().hasListStats(docs.getName()));
		// the row shows the list's sync state, then its badge
		Screens.until(() -> { Screens.frames(main); return row(web, "Docs").findViewById(R.id.sync_icon).getVisibility() == View.VISIBLE; });
	}

	View row(GridView grid, String title) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (Screens.texts(grid.getChildAt(i)).startsWith(title + "\n")) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** A tap on the overflow button of the grid row that shows the title; gives the row's list. */
	SpList overflow(GridView grid, String title) {
		Screens.frames(main);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (Screens.texts(row).startsWith(title + "\n")) {
				row.findViewById(R.id.overflow_button).performClick();
				return ((ItemCellHolder) row.getTag()).item;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void put(String url, String text) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		assertTrue(put.getResponseCode() < 300);
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
