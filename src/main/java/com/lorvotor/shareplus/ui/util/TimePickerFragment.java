/*
 * A DialogFragment that shows a time picker, titled with the chosen time in the device's time
 * format. Done sends the picker's hour and minute to a TimePickerDialog.OnTimeSetListener. The
 * start time comes from the "date" argument, or from the current time when that is null. The
 * listener lives only in a field, so after the fragment is recreated it is null and Done reports
 * nothing.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.lorvotor.shareplus.R;

import java.util.Calendar;
import java.util.Date;

public final class TimePickerFragment extends DialogFragment
{
    /**
     * The calendar holds the shown time; each picker change updates it and the title.
     */
    private static class ClockDialog extends CustomAlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener
    {
        private final TimePickerDialog.OnTimeSetListener callback;
        private final java.text.DateFormat timeFormat;
        private final Calendar calendar;
        private final TimePicker timePicker;

        public ClockDialog(Context context, TimePickerDialog.OnTimeSetListener callback, int hour, int minute, boolean is24hour)
        {
            super(context);
            this.callback = callback;
            // Follows the user's 12- or 24-hour setting, so 14:05 shows as "14:05" or "2:05 PM".
            timeFormat = DateFormat.getTimeFormat(context);
            calendar = Calendar.getInstance();
            // Sets the title before the layout exists; the calendar keeps today's date and only
            // its hour and minute change.
            updateTime(hour, minute);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.time_picker_dialog, null);
            setView(layout);
            timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            timePicker.setIs24HourView(is24hour);
            // Attached after the start values are set, so setup doesn't fire onTimeChanged.
            timePicker.setOnTimeChangedListener(this);
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.done_button), this);
            setIcon(R.drawable.ic_time);
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (callback != null)
            {
                // Clearing focus makes the picker commit a value still being typed, so
                // getCurrentHour and getCurrentMinute read it.
                timePicker.clearFocus();
                callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            updateTime(hourOfDay, minute);
        }

        private void updateTime(int hourOfDay, int minute)
        {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            CharSequence title = timeFormat.format(calendar.getTime());
            setTitle(title);
        }

        @Override
        public Bundle onSaveInstanceState()
        {
            Bundle state = super.onSaveInstanceState();
            // Saved so the picker's values, not the constructor's, come back after the dialog is
            // recreated.
            state.putInt("hour", timePicker.getCurrentHour());
            state.putInt("minute", timePicker.getCurrentMinute());
            state.putBoolean("is24hour", timePicker.is24HourView());
            return state;
        }

        @Override
        public void onRestoreInstanceState(Bundle state)
        {
            super.onRestoreInstanceState(state);
            // getInt returns 0 for a missing key, giving 00:00.
            int hour = state.getInt("hour");
            int minute = state.getInt("minute");
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            timePicker.setIs24HourView(state.getBoolean("is24hour"));
            timePicker.setOnTimeChangedListener(this);
            // Rebuilds the title from the restored time, since the calendar is not saved.
            updateTime(hour, minute);
        }
    }

    private TimePickerDialog.OnTimeSetListener listener;

    /**
     * Use this for instance creation
     */
    public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener listener, Date currentTime)
    {
        Bundle args = new Bundle();
        args.putSerializable("date", currentTime);

        TimePickerFragment instance = new TimePickerFragment();
        instance.setListener(listener);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // A null or missing date falls back to the current time already set in c.
        Date currentTime = (Date) getArguments().getSerializable("date");
        if (currentTime != null)
        {
            c.setTime(currentTime);
        }

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The picker's 12- or 24-hour mode follows the device setting.
        return new ClockDialog(getActivity(), this.listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener)
    {
        // Affects only dialogs created later, because ClockDialog keeps the listener it was built
        // with.
        this.listener = listener;
    }
}
