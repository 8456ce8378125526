package com.cybetec.ui.container.interfaces;

import com.cybetec.field.type.FieldBase;

/**
 * A view bound to a field: it shows the field's value and takes part in uploads.
 */
public interface IFieldView {

    /**
     * Shows the field's current value again.
     */
    void onUpdate();

    /**
     * The field this view uploads, or null when it uploads none.
     */
    FieldBase getFieldToUpload();

    /**
     * Passes the typed value on to the field; returns the value passed, or null.
     */
    String passField(boolean isRequest);

    boolean hasKey(String key);

    void clearFieldOnUpload();

    void clearFieldOnPageOpen();
}
