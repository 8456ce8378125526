/*
 * Shows or hides one view as the conditions of its flags change.
 */
package com.cybetec.ui;

import android.view.View;

import com.cybetec.calc.node.ExternalVisibility;

/**
 * Shows or hides a view as its visibility conditions change.
 */
public class VisibilityControllerView extends VisibilityController {

    private final View mView;

    public VisibilityControllerView(View view, ExternalVisibility flags) {
        super(flags);
        mView = view;
        init();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also frees its layout space.
        mView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
