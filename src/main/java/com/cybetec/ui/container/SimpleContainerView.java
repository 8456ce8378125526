package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeContainer;

/**
 * A plain container inside a page: its child nodes become its children and painters.
 */
public class SimpleContainerView extends UIContainerView {

    public SimpleContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
        super(context, node, pageView);
    }

    @Override
    public void createViews() {
        super.createViews();
        fillNodes();
        // A container the page built hidden starts hidden.
        if (!mNodeContainer.visible) {
            setVisibility(GONE);
        }
    }
}
