package com.cybetec.ui.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker for a birth date: it starts on the given date (today when none) and allows no
 * date after today. The month handed back is 0-based, as Calendar.MONTH.
 */
public class BirthdayPickerDialog extends DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int dayOfMonth);
    }

    public BirthdayPickerDialog(Context context, final OnDateSetListener listener, Calendar date) {
        super(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (listener != null) {
                    listener.onDateSet(year, month, dayOfMonth);
                }
            }
        }, startOf(date).get(Calendar.YEAR), startOf(date).get(Calendar.MONTH),
                startOf(date).get(Calendar.DAY_OF_MONTH));
        getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    private static Calendar startOf(Calendar date) {
        return date != null ? date : Calendar.getInstance();
    }
}
