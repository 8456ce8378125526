// Stand-in for the Radaee PDF library's PDFViewDual: lays the pages side by side, left to right
// (or right to left), and starts at the scale that fits them all into the view.
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFView {

    private boolean mRightToLeft;

    public PDFViewDual(Context context) {
        super(context);
    }

    public void vSetLayoutPara(boolean[] verticalPages, boolean[] horizontalPages, boolean rightToLeft,
            boolean firstPageCover) {
        mRightToLeft = rightToLeft;
    }

    @Override
    public void vResize(int width, int height) {
        super.vResize(width, height);
        if (mDoc == null) {
            return;
        }
        float totalWidth = 0;
        float maxHeight = 0;
        for (int i = 0; i < mDoc.GetPageCount(); i++) {
            totalWidth += mDoc.GetPageWidth(i);
            maxHeight = Math.max(maxHeight, mDoc.GetPageHeight(i));
        }
        if (totalWidth > 0 && maxHeight > 0) {
            mScale = Math.min(width / totalWidth, height / maxHeight);
        }
    }

    @Override
    protected float[] pageOrigin(int pageno) {
        float x = 0;
        int count = mDoc.GetPageCount();
        for (int i = 0; i < count; i++) {
            int index = mRightToLeft ? count - 1 - i : i;
            if (index == pageno) {
                break;
            }
            x += vGetPage(index).GetWidth();
        }
        return new float[] {x, 0};
    }
}
