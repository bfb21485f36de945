/*
 * Opens the options picker of a choice field over a real activity and checks what it reports
 * through picks::add. It also checks whether the dialog survives lifecycle changes. choice()
 * builds a model with fill-in always allowed, and show() opens the picker under the tag "picker"
 * and returns its dialog. Each report is added to picks in order, so later checks index into it.
 */
package com.lorvotor.shareplus.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.model.ChoiceFieldModel;
import com.lorvotor.shareplus.ui.model.FieldModelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The options picker of a choice field: one pick closes a single choice (for good: it does not
 * come back when the screen is shown again), a typed fill-in value
 * replaces the rows there, and a multi choice keeps the fill-in value first and ends on Done.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsPickerDialogTest {
	/**
	 * The controller is kept so tests can drive pause, stop, restart and recreate.
	 */
	final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
	final Activity activity = screen.get();
	/**
	 * One list per report, in order. A single pick arrives as a one-element list.
	 */
	final List<List<String>> picks = new ArrayList<>();

	/**
	 * The value is stored under "ows_Pick" for the field named Pick. FillInChoice is always TRUE,
	 * so the fill-in box and checkbox exist.
	 */
	ChoiceFieldModel choice(String type, String choices, String value) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("Name", "Pick");
		attributes.put("Type", type);
		attributes.put("_choices", choices);
		attributes.put("FillInChoice", "TRUE");
		ListFieldDef field = new ListFieldDef();
		field.loadFromAttributes(attributes);
		SharePointItem item = new SharePointItem();
		Map<String, String> properties = new HashMap<>();
		properties.put("ows_Pick", value);
		item.setProperties(properties);
		return FieldModelFactory.getInstance().createModel(field, item, activity.getResources());
	}

	AlertDialog show(ChoiceFieldModel model) {
		OptionsPickerDialog.newInstance(picks::add, model).show(activity.getFragmentManager(), "picker");
		// Idling commits the show transaction so the dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aSingleChoiceEndsOnTheFirstPickOrTheTypedValue() {
		AlertDialog dialog = show(choice("Choice", "High\nLow", "High"));
		ListView rows = dialog.findViewById(R.id.options_picker_list);
		// The current value High is row 0 and starts checked.
		assertTrue(rows.isItemChecked(0));
		// Picking Low reports ["Low"] and closes the picker at once.
		rows.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList(Arrays.asList("Low")), picks);
		assertFalse(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// A full stop and restart must not bring back the dismissed picker.
		screen.pause().stop().restart().start().resume();
		assertFalse(dialog.isShowing());

		dialog = show(choice("Choice", "High\nLow", "High"));
		EditText fillIn = dialog.findViewById(R.id.fill_in_text);
		CheckBox useFillIn = dialog.findViewById(R.id.Fill_in_checkbox);
		fillIn.setText("   ");
		// Text of only spaces leaves the checkbox disabled.
		assertFalse(useFillIn.isEnabled());
		fillIn.setText(" Urgent ");
		// Non-blank text checks the fill-in box and unchecks the list row.
		assertTrue(useFillIn.isChecked());
		assertFalse(((ListView) dialog.findViewById(R.id.options_picker_list)).isItemChecked(0));
		// The IME Done action ends the pick. " Urgent " is reported trimmed, as the second report.
		fillIn.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("Urgent"), picks.get(1));
	}

	@Test
	public void aMultiChoiceKeepsTheFillInValueFirstAndEndsOnDone() {
		AlertDialog dialog = show(choice("MultiChoice", "Red\nBlue\nGreen", ";#Red;#Purple;#"));
		// Purple is not among the choices, so it lands in the fill-in box.
		assertEquals("Purple", ((EditText) dialog.findViewById(R.id.fill_in_text)).getText().toString());
		ListView rows = dialog.findViewById(R.id.options_picker_list);
		rows.performItemClick(null, 2, 2);
		// In a multi choice a row click toggles the row and leaves the dialog open.
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fill-in value comes first, then the checked rows in list order: Red, then the newly
		// checked Green.
		assertEquals(Arrays.asList("Purple", "Red", "Green"), picks.get(0));
	}

	@Test
	public void aPickerOpenWhenTheScreenTurnsIsClosedWithIt() {
		show(choice("Choice", "High\nLow", "High"));
		// recreate() destroys and rebuilds the activity. The picker fragment must not be restored
		// under its tag.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.get().getFragmentManager().findFragmentByTag("picker"));
	}
}
