package com.cybetec.ui.container.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;
import com.cybetec.model.data.Template;
import com.cybetec.util.text.TextViewUtils;

/**
 * The values of an article's shown fields, for its cart product, else for its record (the final
 * price: a product record's price, else the cart's total): each field's token in the article's text
 * replaced by its value, or the values one after another when it has no text; the hint while they
 * are empty.
 */
public class ViewCartFieldCommon extends AppCompatTextView {

    public ViewCartFieldCommon(Context context, UINodeCartFieldCommon node) {
        super(context);
        Template model = NewManager.getInstance().getTemplateModel();
        Data data = node.product != null ? node.product.data
                : model != null && node.articleId != null ? model.getData(node.articleId) : null;
        String text = node.originalText != null ? node.originalText.toString() : null;
        StringBuilder values = new StringBuilder();
        for (FieldBase field : node.fields) {
            String value;
            if (field instanceof FieldTag) {
                value = ((FieldTag) field).getTagValue(data);
            } else if (field instanceof FieldTagComplex && node.product == null && data != null
                    && (!field.is(FieldName.FINAL_PRICE) || data.getTagValue(Tag.SKU_ID) != null)) {
                // a record's amount; the final price of a record that is no product is the cart's
                value = ((FieldTagComplex) field).getDataValue(data);
            } else {
                value = field.getValueString(node.product);
            }
            value = value != null ? value : "";
            if (text != null) {
                text = text.replace(field.name, value);
            } else if (value.length() > 0) {
                values.append(values.length() > 0 ? " " : "").append(value);
            }
        }
        TextViewUtils.setTextStyle(this, node);
        if (node.hint != null) {
            setHint(node.hint);
        }
        TextViewUtils.setAlignedText(this, node, text != null ? text : values.toString(), true);
    }
}
