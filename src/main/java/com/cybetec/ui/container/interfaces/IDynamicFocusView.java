package com.cybetec.ui.container.interfaces;

/**
 * A view whose focus state follows a dynamic focus object.
 */
public interface IDynamicFocusView {

    void onDynamicFocusChanged(int id);
}
