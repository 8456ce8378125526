package com.cybetec.ui.container.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.device.KeyboardUtils;
import com.cybetec.util.text.TextViewUtils;

/**
 * An edit text bound to its node's field: it starts with the field's value and writes every change
 * into the field. When it loses focus the other views of the field are updated.
 */
public class ViewFieldEditText extends AppCompatEditText {

    final UINodeCartFieldEdited nodeCart;
    final boolean isSearch;

    private final UIContainerView mParent;
    private final ViewEditTextPanel mPanel;

    public ViewFieldEditText(Context context, UIContainerView parent, ViewEditTextPanel panel,
                             UINodeCartFieldEdited node, boolean isSearch) {
        super(context);
        mParent = parent;
        mPanel = panel;
        nodeCart = node;
        this.isSearch = isSearch;

        setBackground(null);
        TextViewUtils.setTextStyle(this, node);
        if (node.hint != null) {
            setHint(node.hint);
        }
        if (!TextViewUtils.isNullKeyboard(node.inputType)) {
            setInputType(node.inputType);
        } else {
            setShowSoftInputOnFocus(false);
        }
        setImeOptions(isSearch ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE);
        setText(node.field.getValueString(node.product));

        // Added after the first setText, so showing the value does not write it back.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                nodeCart.field.setValue(value.length() > 0 ? value : null, nodeCart.product);
                mPanel.updateXButton();
            }
        });
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.closeKeyboard(getContext());
                clearFocus();
                return false;
            }
        });
    }

    /**
     * Called by the panel when focus leaves: other views showing the field show the new value. A
     * product's quantity also changes its row's price and the totals, so every field is shown again.
     */
    void onFocusLose() {
        MagPageViewContainer container = mParent.getMagContainer();
        if (container != null && nodeCart.product != null) {
            container.updateAllFields();
        } else if (container != null) {
            container.updateFields(nodeCart.field);
        }
    }
}
