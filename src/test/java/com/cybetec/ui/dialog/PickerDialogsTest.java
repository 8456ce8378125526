/*
 * Robolectric tests for two picker dialogs. ExpirationPickerDialog reports a month and a year to
 * its OnDateSetListener from the positive button and reports nothing on cancel. ComboBoxDialog
 * reports the data of the ComboItem tapped in its list. Each test shows the dialog, finds its
 * widgets in the decor view through AppHost.views, acts on them, then checks the callback values
 * and whether the dialog is still showing.
 */
package com.cybetec.ui.dialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.cybetec.start.AppHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerDialogsTest {

    /**
     * The application context comes from Robolectric, and the Config on the class makes it a plain
     * Application.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void expirationPickerHandsBackMonthAndYear() {
        final int[] result = new int[2];
        ExpirationPickerDialog dialog = new ExpirationPickerDialog(mContext, null,
                new ExpirationPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int month, int year) {
                        result[0] = month;
                        result[1] = year;
                    }
                });
        dialog.show();
        // The year comes from today's calendar plus one, so the value set moves with the current
        // date.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The month picker comes first, then the year picker.
        List<NumberPicker> pickers = AppHost.views(dialog.getWindow().getDecorView(), NumberPicker.class);
        // Two pickers are expected, with the month picker first.
        assertEquals(2, pickers.size());
        // The month value 3 is expected back unchanged, so the picker value passes straight to the
        // listener.
        pickers.get(0).setValue(3);
        pickers.get(1).setValue(nextYear);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so work posted by the click runs before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, result[0]);
        assertEquals(nextYear, result[1]);
    }

    @Test
    public void expirationPickerCancelHandsBackNothing() {
        final int[] calls = new int[1];
        ExpirationPickerDialog dialog = new ExpirationPickerDialog(mContext, null,
                new ExpirationPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int month, int year) {
                        calls[0]++;
                    }
                });
        dialog.show();
        // The negative button dismisses the dialog without calling the listener.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void comboBoxHandsBackItemChosen() {
        final Object[] chosen = new Object[1];
        List<ComboBoxDialog.ComboItem> items = new ArrayList<>();
        // Each ComboItem pairs a label with a data value; tomorrow carries 1.
        items.add(new ComboBoxDialog.ComboItem("today", 0));
        items.add(new ComboBoxDialog.ComboItem("tomorrow", 1));
        ComboBoxDialog dialog = new ComboBoxDialog(mContext, items, new ComboBoxDialog.OnValueSelectListener() {
            @Override
            public void onSelect(Object data) {
                chosen[0] = data;
            }
        });
        dialog.show();
        // Showing the dialog selects nothing by itself.
        assertNull(chosen[0]);
        List<ListView> lists = AppHost.views(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(1, lists.size());
        // A click at position 1, with id 1 and no view, picks the second item, tomorrow.
        lists.get(0).performItemClick(null, 1, 1);

        assertEquals(1, chosen[0]);
        // The dialog closes after a choice without the looper being idled.
        assertFalse(dialog.isShowing());
    }
}
