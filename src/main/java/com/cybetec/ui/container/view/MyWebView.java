package com.cybetec.ui.container.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cybetec.NewManager;
import com.cybetec.ui.MagPageViewContainer;

/**
 * A web view with JavaScript on, whose links go through the app's hyperlink handling first; the
 * links the app leaves alone load in this view, so back and forward walk them.
 */
public class MyWebView extends WebView {

    private PageLoadListener mPageLoadListener;
    private int mExternalBrowserMode = 2;

    /**
     * Told when a page has finished loading.
     */
    public interface PageLoadListener {
        void onPageLoaded(String url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public MyWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mPageLoadListener != null) {
                    mPageLoadListener.onPageLoaded(url);
                }
            }
        });
    }

    /**
     * The browser mode that links are handed to the app with; 2 keeps unknown (web) links here.
     */
    public void setExternalBrowserMode(int mode) {
        mExternalBrowserMode = mode;
    }

    public void setPageLoadListener(PageLoadListener listener) {
        mPageLoadListener = listener;
    }

    /**
     * True when the app took the link (a command, a call, a store link or a browser).
     */
    protected boolean handleLink(String url) {
        MagPageViewContainer container = NewManager.getInstance().getTemplateUIContainer();
        return container != null && container.openHyperlink(url, mExternalBrowserMode);
    }

    /**
     * Loads a web address in this view, adding "http://" when it has no scheme.
     */
    public void loadHttpUrl(String url) {
        if (url == null) {
            return;
        }
        if (!url.contains("://") && !url.startsWith("javascript:") && !url.startsWith("file:")) {
            url = "http://" + url;
        }
        loadUrl(url);
    }

    /**
     * Runs a "javascript:" call in the page now, without adding it to the history.
     */
    public void callJSFunctionImmediately(String js) {
        String script = js.startsWith("javascript:") ? js.substring("javascript:".length()) : js;
        evaluateJavascript(script, null);
    }
}
