/*
 * Shows a CustomAlertDialog holding a DatePicker, starting at the date given in the arguments or
 * at today. The dialog title follows the picked date as a full-style formatted string, refreshed
 * from the picker's change callback. The Done button hands the picked year, month and day to the
 * listener. The picked values are saved in the dialog's instance state and put back into the
 * picker on restore.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DatePickerFragment extends DialogFragment {
    /**
     * Kept only in this field, not in the arguments, so a fragment recreated by the system has no
     * listener until it is set again; the dialog checks for null.
     */
    private OnDateSetListener dateSetListener;

    public static DatePickerFragment newInstance(OnDateSetListener listener, Date date) {
        Bundle args = new Bundle();
        // A null date is allowed; onCreateDialog then falls back to the current date.
        args.putSerializable("date", date);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setDateSetListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDateSetListener(OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given date, or the current date if none was given
        Date date = (Date) getArguments().getSerializable("date");
        // Calendar.MONTH is zero-based like the picker's month, so a date of 15 March gives year,
        // 2 and 15.
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create the date picker dialog and return it
        return new DatePickerAlertDialog(getActivity(),
                this.dateSetListener,
                year, month, day);
    }

    private static class DatePickerAlertDialog
            extends CustomAlertDialog
            implements DialogInterface.OnClickListener, OnDateChangedListener {
        private final OnDateSetListener callback;
        /**
         * FULL style in the default locale, used only to build the title.
         */
        private final DateFormat dateFormat;
        /**
         * Scratch calendar that holds the picked date for formatting.
         */
        private final Calendar calendar;
        private final DatePicker datePicker;

        public DatePickerAlertDialog(Context context,
                                     OnDateSetListener callBack,
                                     int year,
                                     int monthOfYear,
                                     int dayOfMonth) {
            super(context);
            this.callback = callBack;

            this.dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            this.calendar = Calendar.getInstance();

            // Must come after dateFormat and calendar are assigned, since updateDate uses both to
            // set the title.
            updateDate(year, monthOfYear, dayOfMonth);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.date_picker_dialog, null);

            // Only stored here; CustomAlertDialog attaches it when the dialog is created.
            setView(rootView);

            this.datePicker = (DatePicker)rootView.findViewById(R.id.datePicker);
            // Registering this as the change listener is what keeps the title in step with the
            // picker.
            this.datePicker.init(year, monthOfYear, dayOfMonth, this);

            // Button listening is not enabled, so the platform's normal click handling, including
            // dismissal, applies.
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.done_button), this);
            setIcon(R.drawable.ic_date);
        }

        @Override
        public void show() {
            // super.show creates the window first; before that the title view cannot be found.
            super.show();

            // keep the title on a single, ellipsized line
            TextView titleView = (TextView) findViewById(R.id.alertTitle);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (this.callback != null) {
                // Clearing focus commits any value still being typed into the picker's fields
                // before they are read.
                this.datePicker.clearFocus();
                this.callback.onDateSet(
                        this.datePicker,
                        this.datePicker.getYear(),
                        this.datePicker.getMonth(),
                        this.datePicker.getDayOfMonth());
            }
        }

        @Override
        public void onDateChanged(DatePicker view,
                                  int year,
                                  int monthOfYear,
                                  int dayOfMonth) {
            updateDate(year, monthOfYear, dayOfMonth);
        }

        private void updateDate(int year, int month, int day) {
            this.calendar.set(Calendar.YEAR, year);
            this.calendar.set(Calendar.MONTH, month);
            this.calendar.set(Calendar.DAY_OF_MONTH, day);

            setTitle(this.dateFormat.format(this.calendar.getTime()));
        }

        @Override
        public Bundle onSaveInstanceState() {
            // Picked values are stored under year, month and day next to the base state.
            Bundle state = super.onSaveInstanceState();
            state.putInt("year", this.datePicker.getYear());
            state.putInt("month", this.datePicker.getMonth());
            state.putInt("day", this.datePicker.getDayOfMonth());
            return state;
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            int year = savedInstanceState.getInt("year");
            int month = savedInstanceState.getInt("month");
            int day = savedInstanceState.getInt("day");
            // Re-init sets the saved date and re-registers the listener; updateDate then brings
            // the title in line with it.
            this.datePicker.init(year, month, day, this);
            updateDate(year, month, day);
        }
    }
}
