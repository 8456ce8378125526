package com.cybetec.ui.container.interfaces;

import android.graphics.Rect;

/**
 * A view that knows its size rect and its scroll offset, used to find what is on screen.
 */
public interface IScreenPosition {

    Rect getSizeRect();

    int getScrollXPos();

    int getScrollYPos();
}
