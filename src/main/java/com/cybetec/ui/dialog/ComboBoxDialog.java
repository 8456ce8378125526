package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of captions to choose one from; the choice hands back the item's data.
 */
public class ComboBoxDialog extends Dialog {

    public interface OnValueSelectListener {
        void onSelect(Object data);
    }

    /**
     * A caption shown in the list and the value handed back when it is chosen.
     */
    public static class ComboItem {
        public final String name;
        public final Object data;

        public ComboItem(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    private final ListView mListView;

    public ComboBoxDialog(Context context, final List<ComboItem> items, final OnValueSelectListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        List<String> names = new ArrayList<String>();
        for (ComboItem item : items) {
            names.add(item.name);
        }

        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes first, so the listener may open another one.
                dismiss();
                if (listener != null) {
                    listener.onSelect(items.get(position).data);
                }
            }
        });
        setContentView(mListView);
        // The window takes the screen's width, so each row fills the list and a tap anywhere on it chooses
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }
}
