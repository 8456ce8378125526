/*
 * Builds a titled dialog with a vertical stack of full-width buttons, one for each item, in list
 * order. A tap on a button closes the dialog and then runs that item's listener, if there is one.
 * A touch outside the dialog also closes it.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A titled dialog with one button per choice; a choice runs its listener and closes the dialog.
 */
public class SelectDialog extends Dialog {

    public static class Item {
        public final String text;
        public final View.OnClickListener listener;

        public Item(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    public SelectDialog(Context context, String title, List<Item> items) {
        super(context);
        setTitle(title);
        setCanceledOnTouchOutside(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final Item item : items) {
            Button button = new Button(context);
            button.setText(item.text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first lets the item's listener open another dialog without this
                    // one still on top.
                    dismiss();
                    if (item.listener != null) {
                        // The listener gets the tapped button as its view.
                        item.listener.onClick(v);
                    }
                }
            });
            // Full width, so every button spans the dialog and they line up.
            layout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(layout);
    }
}
