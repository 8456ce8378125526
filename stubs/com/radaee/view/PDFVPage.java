// Stand-in for the Radaee PDF library's PDFVPage: one page as a view lays it out, its size in
// pixels at the view's scale.
package com.radaee.view;

public class PDFVPage {

    private final float mWidth;
    private final float mHeight;
    private final float mScale;

    PDFVPage(float width, float height, float scale) {
        mWidth = width;
        mHeight = height;
        mScale = scale;
    }

    public int GetWidth() {
        return (int) (mWidth * mScale);
    }

    public int GetHeight() {
        return (int) (mHeight * mScale);
    }

    public float GetScale() {
        return mScale;
    }
}
