/*
 * Builds an AlertDialog that holds two NumberPickers, one for months and one for years, preset
 * from the fields the setters filled. The setters must run before the dialog is created, because
 * the pickers read the fields only then. Only OK reports a choice to the OnDateSetListener; Cancel
 * closes the dialog without calling it.
 */
package com.mitevel.intensify.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Picks a card's expiry: a month (1 to 12) and a four-digit year from this year on. The listener
 * gets the month 1-based and the day as 0.
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * How many years after the current one the year picker offers.
     */
    private static final int YEARS_AHEAD = 20;

    /**
     * May stay null; OK then just closes the dialog.
     */
    private DatePickerDialog.OnDateSetListener listener;
    private int month;
    private int year;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /** month 1 to 12; 0 opens on the current month. */
    public void setMonth(int month) {
        this.month = month;
    }

    /** year with four digits; 0 opens on the current year. */
    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH counts from 0, hence the +1; a preset outside 1..12, such as 0 or 13,
        // falls back to the current month.
        monthPicker.setValue(month >= 1 && month <= 12 ? month : calendar.get(Calendar.MONTH) + 1);

        final NumberPicker yearPicker = new NumberPicker(getActivity());
        // The lower end drops to a preset year earlier than the current one so that it can still
        // be shown: a preset two years back gives a range from then to the current year plus 20.
        yearPicker.setMinValue(Math.min(currentYear, year > 0 ? year : currentYear));
        yearPicker.setMaxValue(currentYear + YEARS_AHEAD);
        yearPicker.setValue(year > 0 ? year : currentYear);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // The view argument is null, so the listener must not use it; the month is
                        // 1-based, unlike the 0-based month a DatePickerDialog passes.
                        listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }
}
