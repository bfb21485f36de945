/*
 * Tests the documents screen of the navigation activity against a local SharePoint server seeded
 * with a single file, plan.txt, in a list titled Docs. Before each test the server starts with the
 * site added and the main screen open, and after each test it stops. The first test opens the file
 * from its list, then opens it again from the documents grid and checks that the file handed to
 * the viewer holds the file's text. The second test adds an SMB source through the options menu
 * against a local Samba server, then selects that source and deletes it.
 */
package com.lorvotor.shareplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvotor.fileprovider.core.smb.SambaServer;
import com.lorvotor.fileprovider.core.smb.ui.FPAddSmbSourceActivity;
import com.lorvotor.shareplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import sharepointstub.SharePointServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFragmentTest {

	/**
	 * The file body, the plan, is what the viewer's file must contain at the end of the first
	 * test.
	 */
	static final String SEED = "<Server><Site url=\"/sites/test\" title=\"Test\" auth=\"none\">"
			+ "<List title=\"Docs\" template=\"101\"><File name=\"plan.txt\">the plan</File></List></Site></Server>";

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
	public void listsTheRecentDocumentsAndFileSources() throws Exception {
		// a document opened from its list
		Screens.installViewer();
		ListView list = Screens.openList(main, "Docs");
		// The predicate accepts any row, so the first row is tapped, and Docs holds only plan.txt.
		Screens.tapItem(main, list, item -> true);
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);

		Screens.sidebar(main, main.getString(R.string.action_documents));
		assertTrue(content() instanceof DocumentsFragment);
		GridView documents = (GridView) main.findViewById(R.id.sticky_grid_view);
		// A cell shows the name without its extension and then site/list, so plan.txt in Docs on
		// site Test reads plan, then Test/Docs.
		Screens.until(() -> { Screens.frames(main); return Screens.texts(documents).contains("plan\nTest/Docs\n"); });
		// opened again from the recent documents
		shadowOf(main).getNextStartedActivity();
		for (int i = 0; i < documents.getChildCount(); i++) {
			if (Screens.texts(documents.getChildAt(i)).startsWith("plan\n")) {
				// the grid wraps each cell; the cell takes the tap
				((ViewGroup) documents.getChildAt(i)).getChildAt(0).performClick();
			}
		}
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The intent's data path is read as a local file, so the viewer is given a file on disk,
		// not a server address.
		assertEquals("the plan", new String(Files.readAllBytes(Paths.get(view.getData().getPath())), StandardCharsets.UTF_8));
	}

	@Test
	public void addsAFileSourceFromTheMenuAndRemovesIt() throws Exception {
		SambaServer samba = new SambaServer();
		try {
			Screens.sidebar(main, main.getString(R.string.action_documents));
			Menu menu = Screens.optionsMenu(main);
			SubMenu sources = menu.findItem(R.id.action_add_fp_source).getSubMenu();
			// The order of the entries is part of the check, and entry 0, SMB server, is the one
			// selected next.
			assertEquals("SMB server, Google Drive, Dropbox, OneDrive for Business", titles(sources));
			Screens.select(main, sources.getItem(0));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(FPAddSmbSourceActivity.class.getName(), started.getComponent().getClassName());
			// The form is built from the captured intent because Robolectric does not start it on
			// its own.
			FPAddSmbSourceActivity form = Robolectric.buildActivity(FPAddSmbSourceActivity.class, started).setup().get();
			int[] fields = { R.id.server_title_edit_text, R.id.server_address_edit_text, R.id.account_domain_text,
					R.id.account_username_text, R.id.account_password_text };
			// Values match the fields by index, and the domain is left empty.
			String[] values = { "Team share", samba.address(), "", SambaServer.USER, SambaServer.PASSWORD };
			for (int i = 0; i < fields.length; i++) {
				((EditText) form.findViewById(fields[i])).setText(values[i]);
			}
			shadowOf(form).clickMenuItem(R.id.done);
			Screens.until(form::isFinishing);

			GridView documents = (GridView) main.findViewById(R.id.sticky_grid_view);
			Screens.until(() -> { Screens.frames(main); return Screens.texts(documents).contains("Team share"); });
			// the source is checked (a long press starts the selection) and removed once confirmed
			for (int i = 0; i < documents.getCount(); i++) {
				Object row = documents.getItemAtPosition(i);
				// Grid rows are Cursor objects here, and the row is matched on its title column,
				// not on the text it displays.
				if (row instanceof Cursor && "Team share".equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("title")))) {
					documents.setItemChecked(i, true);
				}
			}
			Screens.selectionAction(documents, R.id.action_delete);
			assertTrue(Screens.dialogText().contains(main.getString(R.string.fp_remove_source_title)));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.until(() -> { Screens.frames(main); return !Screens.texts(documents).contains("Team share"); });
		} finally {
			samba.stop();
		}
	}

	/**
	 * Joins the titles with a comma and a space: two entries, A and B, give "A, B", and an empty
	 * menu gives "".
	 */
	static String titles(Menu menu) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
