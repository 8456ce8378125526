package com.cybetec.ui;

import com.cybetec.calc.node.ExternalVisibility;

/**
 * One controller for all the objects drawn on a container. It listens for the conditions of the
 * given flags (the union of the objects' flags) and runs the listener on every change, so the
 * container can ask each object's visibility with getVisibility.
 */
public class VisibilityControllerGlobal extends VisibilityController {

    private final Runnable mOnChanged;

    public VisibilityControllerGlobal(ExternalVisibility flags, Runnable onChanged) {
        super(flags);
        mOnChanged = onChanged;
        init();
    }

    @Override
    protected void updateVisibility() {
        if (mOnChanged != null) {
            mOnChanged.run();
        }
    }

    @Override
    public boolean getVisibility(ExternalVisibility flags) {
        return super.getVisibility(flags);
    }
}
