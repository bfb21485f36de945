package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TabHost;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewGroup;


import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SearchFragmentTest.FrameworkTabHost.class, SearchFragmentTest.FrameworkTabSpec.class })
public class SearchFragmentTest {

	/**
	 * The framework's own TabHost in place of Robolectric's ShadowTabHost, which keeps tabs in a list
	 * of its own (no indicators in the TabWidget) and finds the TabWidget only in an activity's
	 * window, so a tab host that a fragment sets up before its view is attached has none.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	/** The framework's own tab spec, whose indicator the framework's TabHost draws. */
	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"plan1.txt\">plan</File><File name=\"plan2.txt\">plan</File>"
			+ "<File name=\"plan3.txt\">plan</File><File name=\"plan4.txt\">plan</File><File name=\"plan5.txt\">plan</File>"
			+ "<File name=\"plan6.txt\">plan</File><File name=\"budget.txt\">the budget</File></List>"
			+ "<Web url=\"team\" title=\"Team\"><List title=\"Notes\" template=\"101\"><File name=\"team-plan.txt\">plan</File></List></Web>"
			+ "</Site><Site url=\"/sites/other\" title=\"Other\" auth=\"none\">"
			+ "<List title=\"Files\" template=\"101\"><File name=\"other-plan.txt\">plan</File></List></Site></Server>";

	SharePointServer server;
	NavigationActivity main;

	@Before
	public void start() throws Exception {
		server = Screens.startWithSite(SEED);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void searchesTheSiteOnSharePointUpToTheFreeEditionsLimit() throws Exception {
		main = Screens.openMain();
		Screens.sidebar(main, main.getString(R.string.action_search));
		assertTrue(content() instanceof SearchFragment);
		submit("plan");
		AbsListView results = (AbsListView) page().findViewById(android.R.id.list);
		Screens.until(() -> results.getAdapter() != null);
		Screens.frames(main);
		// six documents hold the word, the free edition shows five and no row for more
		assertEquals(5, results.getAdapter().getCount());
		assertEquals("plan1.txt", ((SearchResultsAdapter) results.getAdapter()).getItems().get(0).getTitle());
		assertTrue(Screens.texts(main.findViewById(R.id.subscription_panel)).contains("shows up to 5 items"));
	}

	@Test
	public void searchesTheDeviceInTheOfflineTab() throws Exception {
		main = Screens.openMain();
		// the documents kept on the device from the web home's row menu
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(web).contains("Docs"));
		SpList docs = null;
		for (int i = 0; i < web.getChildCount(); i++) {
			if (Screens.texts(web.getChildAt(i)).startsWith("Docs\n")) {
				web.getChildAt(i).findViewById(R.id.overflow_button).performClick();
				docs = ((ItemCellHolder) web.getChildAt(i).getTag()).item;
			}
		}
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_keep_on_device));
		String kept = docs.getName();
		Screens.until(() -> ServiceLocator.getSyncService().hasListStats(kept));

		Screens.sidebar(main, main.getString(R.string.action_search));
		submit("plan");
		// the device's tab finds them in the kept list, five in the free edition
		tab(1);
		AbsListView results = (AbsListView) page().findViewById(android.R.id.list);
		Screens.until(() -> results.getAdapter() != null);
		Screens.until(() -> { Screens.frames(main); return Screens.texts(results).startsWith("plan1\n"); });
		assertEquals(5, results.getAdapter().getCount());
	}

	@Test
	public void searchesWithinAWeb() throws Exception {
		main = Screens.openMain();
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> web.getAdapter() != null);
		Screens.tapItem(main, web, item -> item instanceof SiteLibrary);
		GridView team = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(team).contains("Notes"));
		Screens.select(main, Screens.optionsMenu(main).findItem(R.id.search_within_web));
		assertTrue(content() instanceof SearchFragment);
		submit("plan");
		AbsListView results = (AbsListView) page().findViewById(android.R.id.list);
		Screens.until(() -> results.getAdapter() != null);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("team-plan.txt", ((SearchResultsAdapter) results.getAdapter()).getItems().get(0).getTitle());
	}

	@Test
	public void searchesAllSites() throws Exception {
		Screens.addSite(server.url() + "/sites/other", "Other", AuthType.WindowsBased, "", "");
		main = Screens.openMain();
		Screens.sidebar(main, main.getString(R.string.action_search));
		submit("plan");
		GridView results = (GridView) page().findViewById(R.id.grid);
		// the first results of each site
		Screens.until(() -> { Screens.frames(main); return Screens.texts(results).contains("other-plan.txt"); });
		assertTrue(Screens.texts(results).contains("plan1.txt"));
	}

	/** The user's query typed in the action bar's search field and sent. */
	void submit(String query) {
		SearchView field = (SearchView) Screens.optionsMenu(main).findItem(R.id.search_results).getActionView().findViewById(R.id.search);
		field.setQuery(query, true);
		Screens.frames(main);
	}

	/** A tap on a tab's indicator. */
	void tab(int index) {
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		Screens.frames(main);
	}

	/** The tab's page that the pager shows. */
	View page() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		return ((SearchPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
