package com.cybetec.ui.container.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;
import com.cybetec.model.data.Template;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.util.text.TextViewUtils;

import java.text.DateFormat;

/**
 * Shows the value of a field that is not typed in: a picker's date or expiration, a combo's chosen
 * item, or a text with the values of its fields put in place of their names (a cart product's, else
 * its record's). With no value it shows the hint. A tap opens the node's dialog through its touch node; the view is shown again
 * when its field changes.
 */
public class ViewFieldText extends AppCompatTextView implements IFieldView {

    private final UINodeTextBase mNode;

    public ViewFieldText(Context context, UINodeTextBase node) {
        super(context);
        mNode = node;
        TextViewUtils.setTextStyle(this, node);
        if (node.paddings != null) {
            setPadding(node.paddings.left, node.paddings.top, node.paddings.right, node.paddings.bottom);
        }
        onUpdate();
    }

    @Override
    public void onUpdate() {
        CharSequence text = null;
        String hint = null;
        if (mNode instanceof UINodePicker) {
            UINodePicker picker = (UINodePicker) mNode;
            hint = picker.hint;
            if (picker.field != null && !picker.field.isEmpty()) {
                text = picker.field.pickerType == FieldPickerType.DATE
                        ? DateFormat.getDateInstance().format(picker.field.getDate().getTime()) : picker.field.getString();
            }
        } else if (mNode instanceof UINodeComboBox) {
            ICombo combo = ((UINodeComboBox) mNode).combo;
            // a combo field names its choice, or its hint while none is made
            if (combo instanceof FieldBase) {
                text = ((FieldBase) combo).getValueString(null);
            } else if (combo.getValue() != null) {
                text = combo.getValue().name;
            }
            hint = combo.getHint();
        } else {
            UINodeCartFieldCommon node = (UINodeCartFieldCommon) mNode;
            hint = node.hint;
            text = node.originalText;
            if (text == null) {
                text = TextUtils.join(" ", fieldNames(node));
            }
            Template model = NewManager.getInstance().getTemplateModel();
            Data data = node.product != null ? node.product.data
                    : model != null && node.articleId != null ? model.getData(node.articleId) : null;
            for (FieldBase field : node.fields) {
                // a tag field shows its record's tag; a complex one with no product its record's amount,
                // but the final price of a record that is no product is the cart's
                String value = field instanceof FieldTag ? ((FieldTag) field).getTagValue(data)
                        : field instanceof FieldTagComplex && node.product == null && data != null
                        && (!field.is(FieldName.FINAL_PRICE) || data.getTagValue(Tag.SKU_ID) != null)
                        ? ((FieldTagComplex) field).getDataValue(data) : field.getValueString(node.product);
                text = TextUtils.replace(text, new String[] {field.name}, new CharSequence[] {value != null ? value : ""});
            }
        }
        if (TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0) {
            text = hint;
        }
        TextViewUtils.setAlignedText(this, mNode, text, false);
    }

    private static String[] fieldNames(UINodeCartFieldCommon node) {
        String[] names = new String[node.fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = node.fields.get(i).name;
        }
        return names;
    }

    @Override
    public boolean hasKey(String key) {
        if (mNode instanceof UINodeCartFieldCommon) {
            for (FieldBase field : ((UINodeCartFieldCommon) mNode).fields) {
                if (field.is(key)) {
                    return true;
                }
            }
            return false;
        }
        FieldBase field = getFieldToUpload();
        return field != null && field.is(key);
    }

    /**
     * Pickers and combos are uploaded through their nodes; this view sends nothing itself.
     */
    @Override
    public FieldBase getFieldToUpload() {
        if (mNode instanceof UINodePicker) {
            return ((UINodePicker) mNode).field;
        }
        if (mNode instanceof UINodeComboBox && ((UINodeComboBox) mNode).combo instanceof FieldBase) {
            return (FieldBase) ((UINodeComboBox) mNode).combo;
        }
        return null;
    }

    @Override
    public String passField(boolean isRequest) {
        return null;
    }

    /**
     * The node's field was cleared with the others of its container: shows it again.
     */
    @Override
    public void clearFieldOnUpload() {
        onUpdate();
    }

    @Override
    public void clearFieldOnPageOpen() {
        onUpdate();
    }
}
