package com.cybetec.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseIntArray;

import com.cybetec.Constants;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.container.interfaces.OnFlipperChangeListener;
import com.cybetec.ui.stack.MainPageStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen facts and the state of the last click, shared by the page builder and the containers.
 */
public class Environment {

    /**
     * Told when the presented pages change.
     */
    public interface OnPageListener {
        void onChanged();
    }

    private static Environment sInstance;

    /** Screen size in pixels; height is the usable height. */
    public int width;
    public int height;
    /** Configuration orientation: 1 portrait, 2 landscape. */
    public int orientation = 1;
    /** The page group shown (1 day, 2 night for books). */
    public int group = 1;

    public Point touchPoint;
    public Rect touchArea;
    public String clickedArticleId;
    public int clickedPageId = -1;
    /** Text of the link span being opened, set only while it opens. */
    public String hrefText;
    /** Flipper position last saved to the stack. */
    public int lastScrollPage;
    /** Speed of the next page animation; -1 means the page's own. */
    public int pageAnimationSpeed = -1;

    private MainPageStack mPageStack;
    private final List<OnPageListener> mPageListeners = new ArrayList<OnPageListener>();
    private final List<OnFlipperChangeListener> mFlipperListeners = new ArrayList<OnFlipperChangeListener>();
    /** Text zoom number per page id, loaded lazily from the preferences. */
    private SparseIntArray mTextZooms;

    public static synchronized Environment getInstance() {
        if (sInstance == null) {
            sInstance = new Environment();
        }
        return sInstance;
    }

    public void init(MainPageStack pageStack) {
        mPageStack = pageStack;
    }

    public MainPageStack getPageStack() {
        return mPageStack;
    }

    public void addOnPageListener(OnPageListener listener) {
        if (!mPageListeners.contains(listener)) {
            mPageListeners.add(listener);
        }
    }

    public void removeOnPageListener(OnPageListener listener) {
        mPageListeners.remove(listener);
    }

    /**
     * Tells the listeners that the presented pages changed. A copy is walked, so a listener may
     * remove itself.
     */
    public void onPageChanged() {
        for (OnPageListener listener : new ArrayList<OnPageListener>(mPageListeners)) {
            listener.onChanged();
        }
    }

    public void addFlipperListener(OnFlipperChangeListener listener) {
        if (!mFlipperListeners.contains(listener)) {
            mFlipperListeners.add(listener);
        }
    }

    public void removeFlipperListener(OnFlipperChangeListener listener) {
        mFlipperListeners.remove(listener);
    }

    public void onFlipperChanged(int flipperId, int currentPosition, int flipperSize) {
        for (OnFlipperChangeListener listener : new ArrayList<OnFlipperChangeListener>(mFlipperListeners)) {
            listener.onChanged(flipperId, currentPosition, flipperSize);
        }
    }

    /**
     * The page's index into Constants.ZOOM_ARRAY; ZOOM_DEFAULT when never set.
     */
    public int getTextZoomNumber(int pageId) {
        return getTextZooms().get(pageId, Constants.ZOOM_DEFAULT);
    }

    /**
     * The page's text scale, 1.0 for 100%.
     */
    public float getTextZoom(int pageId) {
        return Constants.ZOOM_ARRAY[getTextZoomNumber(pageId)] / 100f;
    }

    /**
     * Clamps the number into the zoom steps and stores it. Returns true when the page's zoom
     * changed.
     */
    public boolean setTextZoomNumber(int pageId, int number) {
        number = Math.max(0, Math.min(number, Constants.ZOOM_ARRAY.length - 1));
        if (number == getTextZoomNumber(pageId)) {
            return false;
        }
        getTextZooms().put(pageId, number);
        saveTextZooms();
        return true;
    }

    public boolean increaseZoom(int pageId) {
        return setTextZoomNumber(pageId, getTextZoomNumber(pageId) + 1);
    }

    public boolean decreaseZoom(int pageId) {
        return setTextZoomNumber(pageId, getTextZoomNumber(pageId) - 1);
    }

    /**
     * Zooms are kept as "pageId:number" pairs joined by ','.
     */
    private SparseIntArray getTextZooms() {
        if (mTextZooms == null) {
            mTextZooms = new SparseIntArray();
            String saved = Preferences.getInstance().getTextZooms();
            if (saved != null && saved.length() > 0) {
                for (String pair : saved.split(",")) {
                    String[] parts = pair.split(":");
                    if (parts.length == 2) {
                        try {
                            int number = Integer.parseInt(parts[1]);
                            if (number >= 0 && number < Constants.ZOOM_ARRAY.length) {
                                mTextZooms.put(Integer.parseInt(parts[0]), number);
                            }
                        } catch (NumberFormatException e) {
                            // a damaged pair is skipped
                        }
                    }
                }
            }
        }
        return mTextZooms;
    }

    private void saveTextZooms() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mTextZooms.size(); ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(mTextZooms.keyAt(i)).append(':').append(mTextZooms.valueAt(i));
        }
        Preferences.getInstance().setTextZooms(sb.toString());
    }
}
