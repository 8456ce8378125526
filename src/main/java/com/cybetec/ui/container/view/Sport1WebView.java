package com.cybetec.ui.container.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cybetec.BuildFlavor;
import com.cybetec.ui.MagPageViewContainer;

/**
 * The one web view of the Sport1 flavor's mobile site, made once and kept across pages so the site
 * stays loaded. The site calls back through window.Android.openLink(link) when the user picks a
 * link; that link runs through the app unless the app itself caused the navigation
 * (ignoreNextJSCall).
 */
public class Sport1WebView extends MyWebView {

    private static Sport1WebView sInstance;

    private final MagPageViewContainer mContainer;
    private String mLoadedUrl;
    private volatile boolean mIgnoreNextJSCall;

    private Sport1WebView(Context context, MagPageViewContainer container) {
        super(context);
        mContainer = container;
        addJavascriptInterface(new JSInterface(), "Android");
    }

    public static void createSport1WebViewIfNeeded(MagPageViewContainer container) {
        if (sInstance == null && BuildFlavor.SPORT_1.isCurrent()) {
            sInstance = new Sport1WebView(container.getContext(), container);
        }
    }

    /**
     * The shared view, or null when it was not made (another flavor).
     */
    public static Sport1WebView getSport1WebView() {
        return sInstance;
    }

    /**
     * Loads the page unless it is the one already loaded.
     */
    public void loadSport1ArticlePage(String url) {
        if (url != null && !url.equals(mLoadedUrl)) {
            mLoadedUrl = url;
            loadHttpUrl(url);
        }
    }

    public void ignoreNextJSCall() {
        mIgnoreNextJSCall = true;
    }

    private class JSInterface {
        @JavascriptInterface
        public void openLink(final String link) {
            if (mIgnoreNextJSCall) {
                mIgnoreNextJSCall = false;
                return;
            }
            // Called on a web thread; the app acts on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContainer.openHyperlink(link);
                }
            });
        }
    }
}
