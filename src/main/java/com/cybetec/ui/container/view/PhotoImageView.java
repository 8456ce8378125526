/*
 * Shows a photo, or a video thumbnail, whose location is the string value of the node's field, and
 * clears it when the node's clear rules fire. With zoom enabled the bitmap is drawn through one
 * Matrix that pinch and one-finger drag change. onUpdate parses the field into a Uri and loads the
 * bitmap in updateDrawable, which also sets the zoom limits and centres the image. Touches feed
 * the ScaleGestureDetector, whose listener calls scale, and drags call translate. Both end in
 * checkTransValue, so the image stays centred on an axis where it is smaller than the view and
 * otherwise still covers the view.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.image.BitmapUtils;

public class PhotoImageView extends AppCompatImageView implements ILifeCycle, IFieldView {

    private UINodePhotoVideo nodePhoto;

    /**
     * The view size is read from the node rect only when zoom is enabled. The image size is set on
     * each successful zoom load. All four feed the scale and translate clamps.
     */
    private int viewWidth, viewHeight, imageWidth, imageHeight;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * DRAG lets ACTION_MOVE pan the image, ZOOM marks a scaled or pinching state, and NONE means
     * the image sits at its minimum scale.
     */
    private int mode = NONE;

    private PointF last = new PointF();
    private float minScale = 1f;
    private float maxScale = 3f;
    private float[] matrixValues;
    /**
     * Holds the absolute scale currently in the matrix, not a per-gesture factor. scale() divides
     * by it to get the relative step, and the touch code compares it with minScale.
     */
    private float saveScale = 1f;

    private Matrix matrix;
    private ScaleGestureDetector mScaleDetector;

    public PhotoImageView(Context context, UINodePhotoVideo nodePhoto) {
        super(context);

        this.nodePhoto = nodePhoto;

        setWillNotDraw(false);
        // Only this branch creates the matrix, the detector and the touch listener, so the zoom
        // code paths run only when nodePhoto.zoomEnabled is set.
        if (nodePhoto.zoomEnabled) {
            viewWidth = nodePhoto.rect.width();
            viewHeight = nodePhoto.rect.height();
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

            matrix = new Matrix();
            matrixValues = new float[9];
            mode = NONE;
            setImageMatrix(matrix);

            setScaleType(ScaleType.MATRIX);
            setOnTouchListener(mOnTouchListener);
        } else {
            setScaleType(ScaleType.CENTER);
        }
        onUpdate();
    }

    private void updateDrawable(Uri uri) {
        Bitmap bitmap;
        if (nodePhoto.photo) {
            if (nodePhoto.zoomEnabled) {
                // Zoom mode loads the bitmap without the node's size or scale type, because
                // fitting is done afterwards by the matrix.
                bitmap = BitmapUtils.getPhotoZoomImageBitmap(getContext(), uri, nodePhoto.roundCorners);
            } else {
                bitmap = BitmapUtils.getPhotoImageBitmap(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
            }
        } else {
            bitmap = BitmapUtils.createVideoThumbnail(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
        }
        setImageBitmap(bitmap);
        if (bitmap != null && nodePhoto.zoomEnabled) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();

            // The fit scale makes the whole image fit inside the view. For a 1000x500 view and a
            // 2000x2000 image it is min(0.5, 0.25) = 0.25. A minZoom of 100 and a maxZoom of 300
            // then give limits of 0.25 and 0.75.
            float scale = Math.min((float)viewWidth / (float)imageWidth, (float)viewHeight / (float)imageHeight);
            minScale = scale * nodePhoto.minZoom / 100;
            maxScale = scale * nodePhoto.maxZoom / 100;

            scale = scale * nodePhoto.defaultZoom / 100.0F;
            // This centres the scaled image. At scale 0.25 the image is 500x500, so zoomX =
            // (1000-500)/2 = 250 and zoomY = 0.
            float zoomX = (viewWidth - imageWidth * scale) / 2;
            float zoomY = (viewHeight - imageHeight * scale) / 2;

            matrix.setScale(scale, scale);
            matrix.postTranslate(zoomX, zoomY);
            setImageMatrix(matrix);

            // This resets the gesture state so that the new bitmap starts at its default zoom.
            saveScale = scale;
            mode = NONE;
        }
    }

    @Override
    public void onDelete() {
        setImageDrawable(null);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onUpdate() {
        // The old image is cleared first. A null field value or a failed load then leaves the view
        // empty.
        setImageDrawable(null);
        Uri imageUri = null;
        String value = nodePhoto.field.getString();
        if (value != null) {
            imageUri = Uri.parse(value);
        }
        if (imageUri != null) {
            updateDrawable(imageUri);
        }
    }

    @Override
    public FieldBase getFieldToUpload() {
        return null;
    }

    @Override
    public String passField(boolean isRequest) {
        return null;
    }

    @Override
    public boolean hasKey(String key) {
        return nodePhoto.field.name.equalsIgnoreCase(key);
    }

    @Override
    public void clearFieldOnUpload() {
        if (nodePhoto.clearOnUpload) {
            clear();
        }
    }

    @Override
    public void clearFieldOnPageOpen() {
        if (nodePhoto.clearOnPageOpen) {
            clear();
        }
    }

    private void clear() {
        nodePhoto.field.setValue(null);
        setImageDrawable(null);
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mScaleDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(curr);
                    // At minimum scale no drag starts, so a single finger cannot move a fitted
                    // image.
                    if (saveScale != minScale)
                        mode = DRAG;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        // The delta is measured from the previous event, so last is updated after
                        // each move. translate may shorten the move at the edges.
                        translate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (saveScale != minScale) {
                        mode = ZOOM;
                    } else {
                        mode = NONE;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (saveScale != minScale) {
                        mode = ZOOM;
                    } else {
                        mode = NONE;
                    }
                    break;
            }

            setImageMatrix(matrix);
            //display the image
            invalidate();
            return true; // indicate event was handled
        }

    };

    /**
     * The requested absolute scale is clamped to the range from minScale to maxScale. The matrix
     * is then post-scaled by the ratio to saveScale, because postScale multiplies the existing
     * scale. Going from 0.5 to 0.75 applies 1.5.
     */
    private void scale(float mScaleFactor, float focusX, float focusY) {
        if (mScaleFactor > maxScale)
            mScaleFactor = maxScale;
        else if (mScaleFactor < minScale)
            mScaleFactor = minScale;

        if (mScaleFactor != saveScale) {
            float scaleFactor = mScaleFactor / saveScale;
            // While the image does not overflow the view on both axes, scaling pivots on the view
            // centre instead of the pinch focus.
            if (((imageWidth * mScaleFactor) <= viewWidth) || ((imageHeight * mScaleFactor) <= viewHeight)) {
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            }
            saveScale = mScaleFactor;
            // A zero translate re-clamps the translation after scaling, so a zoom-out never leaves
            // a gap at an edge.
            translate(0, 0);
        }
    }

    private void translate(float deltaX, float deltaY) {
        // The current translation is read back from the matrix, clamped with the requested delta
        // added, and only the difference is applied.
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = checkTransValue(transX + deltaX, viewWidth, imageWidth * saveScale);
        float fixTransY = checkTransValue(transY + deltaY, viewHeight, imageHeight * saveScale);

        deltaX = fixTransX - transX;
        deltaY = fixTransY - transY;

        if (deltaX != 0 || deltaY != 0)
            matrix.postTranslate(deltaX, deltaY);
    }

    private float checkTransValue(float translate, float viewSize, float contentSize) {
        // content smaller than the view is centered, larger content is kept inside the view bounds
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2;
        }
        // For content larger than the view, the allowed translation runs from viewSize-contentSize
        // up to 0. With a 1000 view and 1500 content, -600 becomes -500 and 20 becomes 0.
        float minTrans = viewSize - contentSize;
        if (translate < minTrans)
            return minTrans;
        else if (translate > 0)
            return 0;
        return translate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any exception thrown while drawing the image is caught and printed, so it does not
            // propagate out of onDraw.
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            scale(saveScale * mScaleFactor, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // After a pinch ends at the minimum scale, dragging is turned off. Otherwise the mode
            // stays ZOOM.
            if (saveScale == minScale) {
                mode = NONE;
            }
        }

    }

}
