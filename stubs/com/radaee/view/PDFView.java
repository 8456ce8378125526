// Stand-in for the Radaee PDF library's PDFView: lays out an open Document's pages at a scale and
// draws each as a blank white page. It renders no content and takes no touches.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

public abstract class PDFView {

    public interface PDFViewListener {
        void OnPDFInvalidate(boolean workerThread);

        void OnPDFPageChanged(int page);

        void OnPDFPageDisplayed(Canvas canvas, PDFVPage page);

        void OnPDFSelecting(Canvas canvas, int[] starts, int[] ends);

        boolean OnPDFSingleTapped(float x, float y);

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFShowPressed(float x, float y);

        void OnPDFSelectEnd();

        void OnPDFFound(boolean found);
    }

    /**
     * A position in the document; the stand-in reports none.
     */
    public static class PDFPos {
    }

    protected Document mDoc;
    protected PDFViewListener mListener;
    protected float mScale = 1;
    protected int mWidth;
    protected int mHeight;
    private final Paint mPagePaint = new Paint();

    public PDFView(Context context) {
        mPagePaint.setColor(Color.WHITE);
    }

    public void vOpen(Document doc, int pageGap, int backColor, PDFViewListener listener) {
        mDoc = doc;
        mListener = listener;
    }

    public void vClose() {
        mDoc = null;
        mListener = null;
    }

    public void vResize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public float vGetScale() {
        return mScale;
    }

    public void vSetScale(float scale, float focusX, float focusY) {
        mScale = scale;
        if (mListener != null) {
            mListener.OnPDFInvalidate(false);
        }
    }

    public PDFVPage vGetPage(int pageno) {
        return new PDFVPage(mDoc.GetPageWidth(pageno), mDoc.GetPageHeight(pageno), mScale);
    }

    /**
     * Where page pageno's left and top edges lie, in pixels at the current scale.
     */
    protected abstract float[] pageOrigin(int pageno);

    public void vDraw(Canvas canvas) {
        if (mDoc == null) {
            return;
        }
        for (int i = 0; i < mDoc.GetPageCount(); i++) {
            float[] origin = pageOrigin(i);
            PDFVPage page = vGetPage(i);
            canvas.drawRect(origin[0], origin[1], origin[0] + page.GetWidth(), origin[1] + page.GetHeight(),
                    mPagePaint);
        }
    }

    public boolean vTouchEvent(MotionEvent event) {
        // Blank pages can't be zoomed, dragged or tapped, so touches go on to the parent.
        return false;
    }

    public void vComputeScroll() {
        // Nothing scrolls, so no fling is ever running.
    }
}
