package com.cybetec.ui.container.interfaces;

/**
 * A view or painter that follows its page's life cycle.
 */
public interface ILifeCycle {

    void onDelete();

    void onPause();

    void onResume();
}
