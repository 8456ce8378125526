package com.cybetec.ui.container.interfaces;

import com.cybetec.ui.container.scroll.ScrollContainerView;

/**
 * A wrapper view of a scroll container.
 */
public interface IScrollContainer {

    ScrollContainerView getScrollContainerView();
}
