package com.cybetec.ui.container.interfaces;

/**
 * Told when a flipper shows another page; currentPosition is 1-based.
 */
public interface OnFlipperChangeListener {

    void onChanged(int flipperId, int currentPosition, int flipperSize);
}
