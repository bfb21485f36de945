/*
 * Builds one date-time row of the edit form from a column definition and an item value, then plays
 * the user's taps on its date, time and clear views. The adapter reports each edit through
 * edits::put and hands any picker it wants shown to the dialogs list instead of showing it.
 * picker() shows the last queued dialog itself, and done() confirms it, so a test must click a
 * view before calling picker() and then done(). Each check reads the value reported under the
 * field name "Due".
 */
package com.lorvotor.shareplus.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.FieldCellAdapter;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.FieldModelFactory;
import com.lorvotor.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A date-time row of the edit form: a picked date keeps the time and a picked time keeps the date,
 * a date-only column shows no time, and clearing reports no value.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeCellTest {
	final Activity activity = Robolectric.setupActivity(Activity.class);
	/**
	 * Holds the last value reported for each field name, so a later pick replaces an earlier one.
	 */
	final Map<String, Object> edits = new HashMap<>();
	/**
	 * Pickers the row asks for, in request order; none is on screen until picker() shows it.
	 */
	final List<DialogFragment> dialogs = new ArrayList<>();

	/**
	 * Returns row 0 for a Due column with the given Format, whose item holds the value under
	 * "ows_Due". The FrameLayout is only a parent to inflate into.
	 */
	View row(String format, String value) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("Name", "Due");
		attributes.put("Type", "DateTime");
		attributes.put("Format", format);
		ListFieldDef field = new ListFieldDef();
		field.loadFromAttributes(attributes);
		SharePointItem item = new SharePointItem();
		Map<String, String> properties = new HashMap<>();
		properties.put("ows_Due", value);
		item.setProperties(properties);
		List<FieldModel> models = new ArrayList<>();
		models.add(FieldModelFactory.getInstance().createModel(field, item, activity.getResources()));
		// The dialog callback only records the request, so no fragment transaction runs until
		// picker().
		FieldCellAdapter form = new FieldCellAdapter(models, activity, edits::put, (dialog, tag) -> dialogs.add(dialog));
		return form.getView(0, null, new FrameLayout(activity));
	}

	/**
	 * clear() zeroes the seconds and milliseconds that getInstance() takes from the current time.
	 * Without it, two dates built from the same fields could differ and assertEquals would fail.
	 * Months are zero-based, so callers pass Calendar constants.
	 */
	static Date date(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTime();
	}

	/** Shows the picker the row asked for, as the form does, and returns its dialog. */
	AlertDialog picker() {
		// Throws IndexOutOfBoundsException if the row asked for no picker. Idling the main looper
		// commits the show transaction so the dialog exists before getLatestDialog.
		dialogs.get(dialogs.size() - 1).show(activity.getFragmentManager(), "picker");
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void done(AlertDialog picker) {
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the click posted to the main looper before the caller checks edits.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPickedDateKeepsTheTimeAndAPickedTimeKeepsTheDate() {
		View row = row("DateTime", DateHelper.formatIso(date(2024, Calendar.MARCH, 5, 10, 30)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.text_view_time).getVisibility());

		row.findViewById(R.id.text_view_date).performClick();
		AlertDialog dates = picker();
		((DatePicker) dates.findViewById(R.id.datePicker)).updateDate(2024, Calendar.JUNE, 1);
		done(dates);
		// The picked day keeps the original 10:30.
		assertEquals(date(2024, Calendar.JUNE, 1, 10, 30), edits.get("Due"));

		row.findViewById(R.id.text_view_time).performClick();
		AlertDialog times = picker();
		TimePicker clock = times.findViewById(R.id.timePicker);
		clock.setHour(8);
		clock.setMinute(15);
		done(times);
		// The new hour and minute apply to the day picked above.
		assertEquals(date(2024, Calendar.JUNE, 1, 8, 15), edits.get("Due"));

		row.findViewById(R.id.clear_date_time).performClick();
		// containsKey separates a cleared field, reported as null, from a field that was never
		// edited.
		assertTrue(edits.containsKey("Due"));
		assertNull(edits.get("Due"));
	}

	@Test
	public void aDateOnlyColumnShowsNoTime() {
		View row = row("DateOnly", DateHelper.formatIso(date(2024, Calendar.MARCH, 5, 0, 0)));
		// The DateOnly format hides the time view entirely with GONE, not just INVISIBLE.
		assertEquals(View.GONE, row.findViewById(R.id.text_view_time).getVisibility());
		// The date text must match formatMediumDate for the same midnight date with its flag
		// false.
		assertEquals(DateHelper.formatMediumDate(date(2024, Calendar.MARCH, 5, 0, 0), false), ((TextView) row.findViewById(R.id.text_view_date)).getText().toString());
	}
}
