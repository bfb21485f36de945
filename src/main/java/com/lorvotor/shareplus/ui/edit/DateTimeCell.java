/*
 * Edit row for date and time fields, with a date text, a time text that can be hidden, and a clear
 * button. initView inflates the date-time layout into the row's stub and wires the three views.
 * bindDateTime stores the DateTimeFieldModel, hides the time text when the field has no time, and
 * shows the value. Clicks open a date or time picker through the listener, and the pickers call
 * back onDateSet or onTimeSet. These merge the picked parts into the current value, report it
 * through onItemChanged if it changed, and show it.
 */
package com.lorvotor.shareplus.ui.edit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.DateTimeFieldModel;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.util.DatePickerFragment;
import com.lorvotor.shareplus.ui.util.TimePickerFragment;
import com.lorvotor.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class DateTimeCell extends BaseCell implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
	private TextView dateView;
	private TextView timeView;
	private ImageButton clearButton;
    /**
     * Set by bindDateTime. The click and picker handlers read it, so binding must come before
     * them.
     */
    private DateTimeFieldModel dateTime;


    @Override
    public void bind(FieldModel o) {
        bindDateTime((FieldModel)o);
    }

    public final void bindDateTime(FieldModel item) {
        dateTime = (DateTimeFieldModel) item;

		// initView must run first, since timeView is used here.
		timeView.setVisibility(dateTime.isIncludeTime() ? View.VISIBLE : View.GONE);
        this.setCurrentValue(item.getDescription());
		bindCommon(item);

        // The model value is taken as a Date or null.
        showValue((Date) dateTime.getValue());
	}
    
    @Override
	public final void initView(View view) {
		bindViews(view);

		ViewStub cell = (ViewStub) view.findViewById(R.id.cell_stub);
		cell.setLayoutResource(R.layout.edit_item_datetime);
		cell.inflate();

		dateView = (TextView) view.findViewById(R.id.text_view_date);
		dateView.setOnClickListener(this);

		timeView = (TextView) view.findViewById(R.id.text_view_time);
		timeView.setOnClickListener(this);
		
		clearButton = (ImageButton) view.findViewById(R.id.clear_date_time);
		clearButton.setOnClickListener(this);
	}
    
    private void showValue(Date value) {
		showDate(value);
		if (dateTime.isIncludeTime()) {
			showTime(value);
		}
	}
    
	private void showDate(Date value) {
		String txt = DateHelper.formatMediumDate(value, false);
		dateView.setText(txt);
	}

	private void showTime(Date value) {
		String txt = DateHelper.formatTime(value);
		timeView.setText(txt);
	}
	
	private void commitDate(Date value) {
		// value is never null here, since both callers build it from a Calendar. A null current
		// value compares as not equal, so the first pick on an empty field is always reported.
		if (!value.equals((Date) dateTime.getValue())) {
			createLoader().onItemChanged(getCurrentValue(), value);
		}
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Calendar.getInstance starts at the current time, which supplies the parts not picked
		// when the field had no value.
		Calendar calendar = Calendar.getInstance();
		final Date currentDate = (Date) dateTime.getValue();
		if (currentDate != null) {
			calendar.setTime(currentDate);
		}
		
		// Only year, month and day change, and the time of day is kept. The month is zero-based as
		// DatePicker gives it, so March arrives as monthOfYear 2.
		calendar.set(year, monthOfYear, dayOfMonth);
		final Date newValue = calendar.getTime();
		
		commitDate(newValue);
		// The new value is shown right away even though dateTime's stored value is not changed
		// here.
		showValue(newValue);
	}

	@Override
	public final void onTimeSet(TimePicker timeView, int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		final Date currentTime = (Date) dateTime.getValue();
		if (currentTime != null) {
			calendar.setTime(currentTime);
		}
		
		// Only hour and minute change. The date, seconds and milliseconds come from the current
		// value or from the current time.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		
		final Date newValue = calendar.getTime();
		
		commitDate(newValue);
		showValue(newValue);
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.clear_date_time: {
			// Clearing reports null without a comparison, so it is sent even when the value was
			// already empty.
			createLoader().onItemChanged(getCurrentValue(), null);
			showValue((Date) null);
			break;
		}
		
		case R.id.text_view_date: {
			DatePickerFragment picker = DatePickerFragment.newInstance(this, (Date) dateTime.getValue());
			createLoader().showDialog(picker, "DatePickerFragment");
			break;
		}
		
		case R.id.text_view_time: {
			TimePickerFragment timePicker = TimePickerFragment.newInstance(this, (Date) dateTime.getValue());
			createLoader().showDialog(timePicker, "TimePickerFragment");
			break;
		}
		}
	}
}
