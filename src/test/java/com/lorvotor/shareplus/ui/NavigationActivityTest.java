/*
 * Checks that each sidebar entry swaps the fragment in the main content frame. It starts on the
 * sites hub with the drawer open. Each tap closes the drawer and shows the entry's screen.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.lorvotor.shareplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

	NavigationActivity main;

	@Test
	public void sidebarEntriesOpenTheirScreens() throws Exception {
		Screens.startApp();
		main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		// Frames are drawn first so the drawer and the first fragment settle before they are
		// checked.
		Screens.frames(main);
		// the sites hub comes first, with the sidebar open on it
		assertTrue(content() instanceof SitesHubFragment);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		Screens.sidebar(main, main.getString(R.string.action_favorites));
		assertTrue(content() instanceof FavoritesFragment);
		// The drawer is closed by the tap itself; the helper opened it just before.
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		Screens.sidebar(main, main.getString(R.string.action_documents));
		assertTrue(content() instanceof DocumentsFragment);
		Screens.sidebar(main, main.getString(R.string.synchronization));
		assertTrue(content() instanceof SynchronizationFragment);
		Screens.sidebar(main, main.getString(R.string.action_sites));
		assertTrue(content() instanceof SitesHubFragment);
	}

	Fragment content() {
		// Whatever fragment the support manager currently holds in the content frame.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
