package com.cybetec.ui.container.view;

import android.view.ViewGroup;
import android.content.Context;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;

/**
 * Shows the web node's page. A Sport1 page uses the shared Sport1 view, which is kept when this
 * view goes; any other page gets its own web view. The page container is told when the first page
 * has loaded.
 */
public class ViewWeb extends FrameLayout implements ILifeCycle {

    private final UIContainerView mParent;
    private final UINodeWeb mNode;
    private final MyWebView mWebView;
    private boolean mFirstPageLoaded;

    public ViewWeb(Context context, UIContainerView parent, UINodeWeb node) {
        super(context);
        mParent = parent;
        mNode = node;

        Sport1WebView sport1 = node.sport1Page ? Sport1WebView.getSport1WebView() : null;
        if (sport1 != null) {
            // The shared view may still hang in the previous page.
            if (sport1.getParent() != null) {
                ((ViewGroup) sport1.getParent()).removeView(sport1);
            }
            mWebView = sport1;
        } else {
            mWebView = new MyWebView(context);
            mWebView.setExternalBrowserMode(node.externalBrowser != 0 ? node.externalBrowser : 2);
            mWebView.setBackgroundColor(node.color);
            mWebView.getSettings().setTextZoom((int) (node.textZoom * 100));
        }
        MyWebView.PageLoadListener pageLoadListener = new MyWebView.PageLoadListener() {
            @Override
            public void onPageLoaded(String url) {
                if (!mFirstPageLoaded) {
                    mFirstPageLoaded = true;
                    SimplePageContainer pageContainer = mParent.getPageContainer();
                    if (pageContainer != null) {
                        pageContainer.onWebPageLoaded();
                    }
                }
            }
        };
        mWebView.setPageLoadListener(pageLoadListener);
        addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (sport1 == null) {
            mWebView.loadHttpUrl(node.url);
        } else if (mWebView.getUrl() != null && mWebView.getProgress() == 100) {
            // The shared view already holds a loaded page, so no load event will come.
            pageLoadListener.onPageLoaded(mWebView.getUrl());
        }
    }

    public MyWebView getWeb() {
        return mWebView;
    }

    public boolean isSport1Page() {
        return mNode.sport1Page;
    }

    /**
     * Steps back in the web history when there is one; true when it did.
     */
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDelete() {
        removeView(mWebView);
        if (!(mWebView instanceof Sport1WebView)) {
            mWebView.destroy();
        }
    }

    @Override
    public void onPause() {
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
    }
}
