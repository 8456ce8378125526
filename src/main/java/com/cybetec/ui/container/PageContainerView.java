package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.data.Page;
import com.cybetec.ui.SimplePageContainer;

/**
 * The root container of a built page: every container inside it reaches its page and its page
 * container through this view.
 */
public abstract class PageContainerView extends UIContainerView {

    protected final SimplePageContainer mPageContainer;
    protected final Page mPage;

    public PageContainerView(Context context, SimplePageContainer pageContainer, UINodeContainer node, Page page) {
        super(context, node, null);
        mPageContainer = pageContainer;
        mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    @Override
    public SimplePageContainer getPageContainer() {
        return mPageContainer;
    }
}
