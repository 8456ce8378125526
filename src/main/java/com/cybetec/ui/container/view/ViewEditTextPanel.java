/*
 * Builds a horizontal row with a weighted text field and, unless the input type has no keyboard, a
 * clear button to its right. The button is visible only while the field has focus and holds text,
 * and each focus change re-checks this. A field counts as a search field by its name, or under the
 * AIR_DOCTOR flavor by an extra field name. Search fields and non-search fields differ in how
 * clearing and closing the keyboard behave. Static flags on UIContainerView can ask the next
 * matching panel to open the keyboard when it is built.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cybetec.BuildFlavor;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.field.FieldName;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.Utils;
import com.cybetec.util.device.KeyboardUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;

public class ViewEditTextPanel extends LinearLayout implements ILifeCycle {

    ViewFieldEditText editText;
    FrameLayout xButton;
    boolean inFocus;

    public ViewEditTextPanel(Context context, final UIContainerView parent, UINodeCartFieldEdited nodeCart) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        // Horizontal padding goes on the row and vertical padding goes on the text field, so the
        // button can line up its own margins with the text.
        if (nodeCart.paddings != null) {
            setPadding(nodeCart.paddings.left, 0, nodeCart.paddings.right, 0);
        } else {
            setPadding(0,0,0,0);
        }
        boolean isSearch = nodeCart.field.is(FieldName.SEARCH);
        if (!isSearch) {
            boolean airDoctor = BuildFlavor.AIR_DOCTOR.isCurrent();
            if (airDoctor && nodeCart.field.is(AirDrConstants.FIELD_SEARCH)) {
                isSearch = true;
            }
        }
        editText = new ViewFieldEditText(context, parent, this, nodeCart, isSearch);
        if (nodeCart.paddings != null) {
            editText.setPadding(0, nodeCart.paddings.top, 0, nodeCart.paddings.bottom);
        }

        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        etParams.weight = 1;
        etParams.gravity = Gravity.TOP;
        addView(editText, etParams);
        // With no keyboard input the constructor stops here. xButton stays null, and no focus
        // listener is installed.
        if (TextViewUtils.isNullKeyboard(nodeCart.inputType)) return;

        xButton = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.search_cancel);
        // The button image is 16 units scaled by the device factor, with a 7-unit left margin.
        int size = (int)(16* Utils.sDimensionScale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // For multi-line input the button is pinned to the top line instead of centred on the
        // whole field.
        if ((nodeCart.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        params.leftMargin = (int)(7* Utils.sDimensionScale);
        if (nodeCart.paddings != null) {
            params.topMargin = nodeCart.paddings.top;
            params.bottomMargin = nodeCart.paddings.bottom;
        }
        xButton.addView(image, params);

        LinearLayout.LayoutParams xButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(xButton, xButtonParams);

        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.isSearch) {
                    Editable editable = editText.getText();
                    // A search field is cleared only when it has text and the keyboard is left
                    // alone. Other fields are always cleared, and the keyboard is shown.
                    if (editable != null && editable.length() > 0) {
                        editText.setText(null);
                    }
                } else {
                    editText.setText(null);
                    KeyboardUtils.showKeyboard(getContext(), editText);
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                inFocus = hasFocus;
                updateXButton();
                if (!hasFocus) {
                    // ViewFieldEditText runs its own focus-loss handling after the button state is
                    // refreshed.
                    editText.onFocusLose();
                }
            }
        });
        // The focus state is read once here, because the listener fires only on later changes.
        inFocus = editText.isFocused();
        updateXButton();

        if (UIContainerView.sShowKeyboardForField != null) {
            if (editText.nodeCart.field.is(UIContainerView.sShowKeyboardForField)) {
                // The request is reset before the keyboard opens, so only the first matching panel
                // acts on it.
                UIContainerView.sShowKeyboardForField = null;
                KeyboardUtils.showKeyboard(getContext(), editText);
            }
        }

        // The search request is a one-shot flag taken by the first search panel built while it is
        // set.
        if (editText.isSearch && UIContainerView.sShowKeyboardForSearchField) {
            UIContainerView.sShowKeyboardForSearchField = false;
            KeyboardUtils.showKeyboard(getContext(), editText);
        }
    }

    @Override
    public void onDelete() {
        // Deleting a focused non-search field closes the keyboard, and search fields leave it as
        // it is.
        if (editText.isFocused() && !editText.isSearch) {
            KeyboardUtils.closeKeyboard(getContext());
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public ViewFieldEditText getEditText() {
        return editText;
    }

    void updateXButton() {
        if (xButton != null) {
            // The button is shown only when the field is focused and its text is not empty.
            xButton.setVisibility(inFocus && StringUtils.isNotEmpty(editText.getText()) ? View.VISIBLE : View.GONE);
        }
    }
}
