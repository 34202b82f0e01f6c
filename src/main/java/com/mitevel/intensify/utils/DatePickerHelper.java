/*
 * A DialogFragment that builds a DatePickerDialog from the stored date and, acting as its own
 * listener, formats the chosen day into the EditText.
 */
package com.mitevel.intensify.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mitevel.intensify.managers.PhoneManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date picker that opens on the given date and writes the picked date into the field, in the
 * format the edit-profile screen reads back (the phone's date format, the short one for SNP
 * clients).
 */
public class DatePickerHelper extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * These three fields are set only by the three-argument constructor and are read when the
     * dialog is created and when a date is picked.
     */
    private Activity activity;
    private Date date;
    private EditText field;

    /** For the system only, when it restores the dialog. */
    public DatePickerHelper() {
    }

    public DatePickerHelper(Activity activity, Date date, EditText field) {
        this.activity = activity;
        this.date = date;
        this.field = field;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, as DatePickerDialog's are, so the values pass through
        // unchanged.
        calendar.setTime(date);
        return new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight of the picked day and
        // does not carry over the current hours.
        calendar.clear();
        // month arrives zero-based, so picking March gives 2, which Calendar.set also reads as
        // March.
        calendar.set(year, month, dayOfMonth);
        // The pattern is read from the phone's settings on every pick, so the text follows the
        // device's current date format.
        String pattern = Utility.isSNPClient() ? PhoneManager.getPhoneDateShortFormat(activity) : PhoneManager.getPhoneDateFormat(activity);
        // SimpleDateFormat uses the default locale, so any month or day names in the pattern
        // appear in the device's language.
        field.setText(new SimpleDateFormat(pattern).format(calendar.getTime()));
    }
}
