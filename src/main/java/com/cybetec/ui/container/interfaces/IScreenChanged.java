package com.cybetec.ui.container.interfaces;

/**
 * Told when it comes on screen (true) or leaves it (false).
 */
public interface IScreenChanged {

    void onScreenChanged(boolean onScreen);
}
