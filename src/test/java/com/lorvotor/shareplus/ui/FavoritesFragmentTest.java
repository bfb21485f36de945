/*
 * Makes two lists of a site favourites from the web home, then removes one of them and opens the
 * other from the favourites screen. The local SharePoint server is seeded with a Docs list holding
 * plan.txt and a Tasks list with one item. It is started before each test and stopped after it.
 * Rows are found by their first line of text through rowButton. A popup menu entry is chosen by
 * calling the click listener of the latest popup directly.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;


import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"plan.txt\">the plan</File></List>"
			+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Write the budget\"/></List></Site></Server>";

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
	public void removesAndOpensFavourites() throws Exception {
		// both lists are made favourites from the web home's row menu
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(web).contains("Tasks"));
		for (String list : new String[] { "Docs", "Tasks" }) {
			rowButton(web, list, R.id.overflow_button);
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorite_add));
		}

		Screens.sidebar(main, main.getString(R.string.action_favorites));
		GridView favourites = (GridView) main.findViewById(R.id.sticky_grid_view);
		// The grid has three children for two favourites, and its texts show only the two, so the
		// first child carries no text and index 2 below is Tasks.
		Screens.until(() -> { Screens.frames(main); return favourites.getChildCount() == 3; });
		assertEquals("Docs\nTest\nTasks\nTest\n", Screens.texts(favourites));
		// the row menu of the second one removes it
		((ViewGroup) favourites.getChildAt(2)).getChildAt(0).findViewById(R.id.overflow_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The first entry of the popup is taken as the removal, and its id is not checked.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		Screens.until(() -> { Screens.frames(main); return favourites.getChildCount() == 2; });

		// the one left opens its list
		Screens.tapItem(main, favourites, item -> item instanceof Cursor);
		Screens.until(() -> content() instanceof ListItemsFragment);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		Screens.until(() -> Screens.texts(list).startsWith("plan\n"));
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** A tap on a button of the grid row that shows the title. */
	void rowButton(GridView grid, String title, int button) {
		// Frames run first so the grid has laid out its children. A row matches only when the
		// title is its whole first line, so Docs does not match a row that starts with Docsets.
		Screens.frames(main);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (Screens.texts(row).startsWith(title + "\n")) {
				row.findViewById(button).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
