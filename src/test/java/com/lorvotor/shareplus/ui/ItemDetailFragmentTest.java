/*
 * Opens items of a seeded SharePoint site in the detail fragment and checks what the detail shows
 * and how it behaves. The seed gives Tasks a Choice field, Status, with one open item. It gives
 * Contacts a rich-text Notes field whose escaped HTML holds a tel link. One test reads the
 * detail's property rows and goes back to the list. The other makes the device offer no app for
 * the link and expects the detail to stay open.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorvotor.shareplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailFragmentTest {

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Tasks\" template=\"107\"><Field Name=\"Status\" DisplayName=\"Status\" Type=\"Choice\"><CHOICES><CHOICE>Open</CHOICE><CHOICE>Done</CHOICE></CHOICES></Field>"
			+ "<Item Title=\"Write the budget\" Status=\"Open\"/></List>"
			+ "<List title=\"Contacts\" template=\"100\"><Field Name=\"Notes\" DisplayName=\"Notes\" Type=\"Note\" RichText=\"TRUE\"/>"
			+ "<Item Title=\"Front desk\" Notes=\"&lt;a href=&quot;tel:5550100&quot;&gt;call&lt;/a&gt;\"/></List></Site></Server>";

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
	public void anItemOpensItsDetailAndBackReturnsToItsList() throws Exception {
		ListView items = Screens.openList(main, "Tasks");
		Screens.until(() -> Screens.texts(items).startsWith("Write the budget\n"));
		Screens.tapItem(main, items, item -> true);
		Screens.until(() -> content() instanceof ItemDetailFragment);
		ListView detail = (ListView) content().getView().findViewById(android.R.id.list);
		// Only the start of the text is compared, because the Created row goes on with a value
		// that the seed does not fix.
		Screens.until(() -> { Screens.frames(main); return Screens.texts(detail).startsWith("Properties\nTitle\nWrite the budget\nStatus\nOpen\nCreated "); });

		// back from the item's page: its list again
		main.onBackPressed();
		Screens.until(() -> content() instanceof ListItemsFragment && Screens.texts(content().getView()).contains("Write the budget\n"));
	}

	@Test
	public void aLinkInRichTextThatNoAppOpensLeavesTheDetailOpen() throws Exception {
		ListView items = Screens.openList(main, "Contacts");
		Screens.until(() -> Screens.texts(items).startsWith("Front desk\n"));
		Screens.tapItem(main, items, item -> true);
		Screens.until(() -> content() instanceof ItemDetailFragment);
		ListView detail = (ListView) content().getView().findViewById(android.R.id.list);
		Screens.until(() -> { Screens.frames(main); return detail.findViewById(R.id.web_view) != null; });
		WebView notes = detail.findViewById(R.id.web_view);

		// the device has no app for phone links: the tap on the link is dropped
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A true return means the WebView does not load the link itself, and the next check shows
		// that the failed start left the detail on screen.
		assertTrue(shadowOf(notes).getWebViewClient().shouldOverrideUrlLoading(notes, "tel:5550100"));
		assertTrue(content() instanceof ItemDetailFragment);
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
