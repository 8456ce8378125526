package com.cybetec.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one book file laid out in columns of the text area's width, one column per page; a page
 * is shown by scrolling to its column. After loading it counts its columns and tells the book.
 */
public class EpubWebView extends WebView {

    /**
     * Receives the file's text.
     */
    public interface FullContentCallback {
        void onFullContent(String content);
    }

    private final EpubBook mBook;
    private final PageFile mFile;
    private final Rect mRect;
    private boolean mActive;
    private ActionMode mActionMode;

    @SuppressLint("SetJavaScriptEnabled")
    EpubWebView(Context context, EpubBook book, PageFile file, Rect rect) {
        super(context);
        mBook = book;
        mFile = file;
        mRect = rect;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                applyStyle();
                countPages();
            }
        });
        loadUrl("file://" + file.file.getAbsolutePath());
    }

    /**
     * Sets the columns, the text size and the day or night colours of the file's page.
     */
    void applyStyle() {
        int width = mRect.width();
        int height = mRect.height();
        String css = "html{height:" + height + "px;column-width:" + width + "px;column-gap:0;"
                + "-webkit-column-width:" + width + "px;-webkit-column-gap:0;margin:0;padding:0;"
                + "font-size:" + mBook.getFontPercent() + "%;"
                + (mBook.isNight() ? "background:#000;color:#ddd;" : "") + "}"
                + (mBook.getFontFamily() != null ? "body{font-family:'" + mBook.getFontFamily() + "';}" : "");
        evaluateJavascript("(function(){var s=document.getElementById('gm_style');"
                + "if(!s){s=document.createElement('style');s.id='gm_style';document.head.appendChild(s);}"
                + "s.textContent=" + JSONObject.quote(css) + ";})()", null);
    }

    private void countPages() {
        evaluateJavascript("Math.ceil(document.documentElement.scrollWidth/" + Math.max(mRect.width(), 1) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        int count;
                        try {
                            count = (int) Double.parseDouble(value);
                        } catch (Exception e) {
                            count = 1;
                        }
                        mFile.onReady(EpubWebView.this);
                        mBook.onFilePaginated(mFile, Math.max(count, 1));
                    }
                });
    }

    /**
     * Scrolls to the page's column.
     */
    void showPage(int indexInFile) {
        scrollTo(indexInFile * mRect.width(), 0);
    }

    /**
     * Only the active view (the page on screen) takes touches, for selecting text.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Paging is the page container's; the view itself never scrolls by touch.
        return mActive && event.getAction() != MotionEvent.ACTION_MOVE && super.onTouchEvent(event);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        mActionMode = super.startActionMode(track(callback));
        return mActionMode;
    }

    /** API 23 and up: the floating toolbar is given the same tracked callback. */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        mActionMode = super.startActionMode(track(callback), type);
        return mActionMode;
    }

    /**
     * Forgets the action mode when it ends, however it is closed; the floating toolbar still asks
     * the page's callback where the selection is.
     */
    private ActionMode.Callback track(final ActionMode.Callback callback) {
        return new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                if (mActionMode == mode) {
                    mActionMode = null;
                }
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                if (callback instanceof ActionMode.Callback2) {
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                } else {
                    super.onGetContentRect(mode, view, outRect);
                }
            }
        };
    }

    boolean isActionModeOpened() {
        return mActionMode != null;
    }

    void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    void getFullContent(final FullContentCallback callback) {
        evaluateJavascript("document.body.innerText", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String text = value;
                try {
                    // The value comes as a JSON string.
                    text = new JSONArray("[" + value + "]").getString(0);
                } catch (Exception e) {
                    // kept as it came
                }
                callback.onFullContent(text);
            }
        });
    }
}
