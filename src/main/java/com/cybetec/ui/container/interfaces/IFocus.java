package com.cybetec.ui.container.interfaces;

/**
 * A view told when its page gets the focus.
 */
public interface IFocus {

    void onFocusObtained(boolean isXScroll, boolean toTop);
}
