package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailFragmentTest {

	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Tasks\" template=\"107\"><Field Name=\"Status\" DisplayName=\"Status\" Type=\"Choice\"><CHOICES><CHOICE>Open</CHOICE><CHOICE>Done</CHOICE></CHOICES></Field>"
			+ "<Item Title=\"Write the budget\" Status=\"Open\"/></List></Site></Server>";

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
	public void anItemOpensItsDetailAndItsEditScreenSavesIt() throws Exception {
		Screens.tapItem(main, (GridView) main.findViewById(R.id.sites_home_items), item -> item instanceof SiteSettings);
		GridView web = (GridView) main.findViewById(R.id.web_items);
		Screens.until(() -> Screens.texts(web).contains("Tasks"));
		Screens.tapItem(main, web, item -> item instanceof SpList && ((SpList) item).getLabel2().equals("Tasks"));
		ListView items = (ListView) main.findViewById(android.R.id.list);
		Screens.until(() -> Screens.texts(items).startsWith("Write the budget\n"));
		Screens.tapItem(main, items, item -> true);
		Screens.until(() -> content() instanceof ItemDetailFragment);
		ListView detail = (ListView) content().getView().findViewById(android.R.id.list);
		Screens.until(() -> { Screens.frames(main); return Screens.texts(detail).startsWith("Properties\nTitle\nWrite the budget\nStatus\nOpen\nCreated "); });

		// its menu's edit screen saves a new title
		Screens.select(main, Screens.optionsMenu(main).findItem(0));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EditItemActivity.class.getName(), started.getComponent().getClassName());
		EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, started).setup().get();
		Screens.until(() -> { Screens.frames(edit); return field(edit.getWindow().getDecorView(), "Write the budget") != null; });
		EditText title = field(edit.getWindow().getDecorView(), "Write the budget");
		title.requestFocus();
		title.setText("Write the plan");
		edit.getActionBar().getCustomView().performClick();
		Screens.until(edit::isFinishing);
		DataManager dm = ServiceLocator.getSyncService();
		dm.startSync();
		Screens.until(() -> dm.isSyncIdle() && dm.getSyncChanges().isEmpty());
		SpList tasks = ((ItemListAdapter) items.getAdapter()).getItems().get(0).getSource().getSite();
		assertEquals("Write the plan", ((SharePointItem) dm.fetchDetails(new QueryOptions(tasks), SyncMode.ensureCallbacks()).getItems().get(0)).getTitle());

		// back from the item's page: its list again
		main.onBackPressed();
		Screens.until(() -> content() instanceof ListItemsFragment && Screens.texts(content().getView()).contains("Write the plan\n"));
	}

	/** The text field that shows the text. */
	static EditText field(View view, String text) {
		if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = field(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
