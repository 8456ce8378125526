/*
 * Shows a dialog with two number pickers side by side, month then year, and hands the chosen pair
 * to the listener when OK is pressed. The month handed back runs 1 to 12, not 0-based as in
 * Calendar.MONTH. The year range is fixed when the dialog is built, from the current year to YEARS
 * after it. Cancel closes the dialog without calling the listener.
 */
package com.cybetec.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A month and year picker for a card's expiration. Months run 1 to 12; years from this year on.
 */
public class ExpirationPickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(int month, int year);
    }

    /** How many years after this one can be chosen. */
    private static final int YEARS = 20;

    private final NumberPicker mMonthPicker;
    private final NumberPicker mYearPicker;

    public ExpirationPickerDialog(Context context, Calendar expiration, final OnDateSetListener listener) {
        super(context);
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);

        mMonthPicker = new NumberPicker(context);
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        mYearPicker = new NumberPicker(context);
        mYearPicker.setMinValue(thisYear);
        // With the current year Y, the picker offers Y to Y + 20, which is 21 values.
        mYearPicker.setMaxValue(thisYear + YEARS);

        // Starts on the given expiration, or on this month when there is none.
        Calendar start = expiration != null ? expiration : now;
        // Calendar.MONTH is 0-based, so a January expiration (0) shows as 1.
        mMonthPicker.setValue(start.get(Calendar.MONTH) + 1);
        mYearPicker.setValue(start.get(Calendar.YEAR));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(mMonthPicker);
        layout.addView(mYearPicker);
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Both values are read at the moment of the click, so they are wherever the
                    // user left the wheels.
                    listener.onDateSet(mMonthPicker.getValue(), mYearPicker.getValue());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() tells any cancel listener before closing, and the date listener is not
                // called.
                cancel();
            }
        });
    }
}
