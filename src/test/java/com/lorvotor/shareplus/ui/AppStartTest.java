/*
 * Starts the app the way Android would, from the launcher or from a view intent, and checks which
 * fragment fills the navigation screen and whether its drawer is open. Each test goes through
 * next, which expects the first activity to be MainActivity and then starts the activity that
 * MainActivity started. The link test starts a local SharePoint server from inline XML and adds
 * its site through Screens.addSite. It stops the server in a finally block, so a failed assertion
 * still shuts it down.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.AuthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import sharepointstub.SharePointServer;

/** The app as Android starts it: the manifest's application, then the activity an intent resolves to. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void theLauncherIconOpensTheSitesHub() throws Exception {
		Screens.startApp();
		Context app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager, so it resolves through the manifest's
		// launcher entry and does not name an activity class.
		NavigationActivity main = next(Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		assertTrue(content(main) instanceof SitesHubFragment);
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
	}

	@Test
	public void anSplusLinkOpensItsList() throws Exception {
		SharePointServer server = SharePointServer.start(new ByteArrayInputStream(("<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
				+ "<List title=\"Tasks\" template=\"107\"><Item Title=\"Write the budget\"/></List></Site></Server>").getBytes(StandardCharsets.UTF_8)), 0);
		try {
			Screens.startApp();
			Screens.addSite(server.url() + "/sites/test", "Test", AuthType.WindowsBased, "", "");
			Uri link = Uri.parse(server.url().replace("http:", "splus:") + "/sites/test/Lists/Tasks/AllItems.aspx");
			NavigationActivity main = next(Screens.start(new Intent(Intent.ACTION_VIEW, link)));
			Screens.until(() -> content(main) instanceof ListItemsFragment);
			Screens.until(() -> Screens.texts(content(main).getView()).contains("Write the budget"));
			// A link opens with the drawer closed, the opposite of the launcher case above.
			assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		} finally {
			server.stop();
		}
	}

	/** The screen the splash hands on to once the configuration is loaded. */
	static NavigationActivity next(Activity splash) throws Exception {
		assertTrue(splash instanceof MainActivity);
		// Robolectric does not run activities that another one starts, so the one MainActivity
		// started is started here from its recorded intent.
		return (NavigationActivity) Screens.start(shadowOf(splash).getNextStartedActivity());
	}

	static Fragment content(NavigationActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
