/*
 * Draws a square panel button of a fixed, config-driven size, either from an image file asset or,
 * when that file is absent, with Canvas shapes. The constructor runs init in a fixed order: choose
 * the asset file, read the size and animation mode, set up the paint, scale the shape rectangles
 * to the size, then attach a ButtonClickListener. That listener reads panelType, callback and
 * animationMode back from this view. The setters change the color, panel type, slide direction or
 * lock state and then invalidate, so onDraw repaints with the new state.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.dorlebex.sdk.api.general.assets_handling.PanelAssets;
import com.dorlebex.sdk.api.general.utils.ConfigReader;
import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.picasso_related.ImageLoader2;

import java.io.File;

@SuppressWarnings("deprecation")
class PanelButtonView extends ImageView
{
    public enum SlideDirection
    {
        LEFT, RIGHT;
    }

    private final String tag = PanelButtonView.class.getSimpleName();
    PANEL_TYPE panelType;
    PanelButtonCallback callback;
    /**
     * Read by ButtonClickListener, where 1 animates the press and 0 does not; loadDimensions sets
     * it, from config when the asset exists.
     */
    int animationMode;
    /**
     * width and height are pixel sizes after loadDimensions applies density; color fills the
     * button body and the cut-out parts of each drawn icon.
     */
    private int width, height, color;
    private Paint paint;
    private ButtonType buttonType;
    /**
     * All of these scale with width and height, so computeRects must run after loadDimensions.
     */
    private RectF lockBodyRect, lockKeyholeRect, rightRect, leftRect, backRect, bounds;
    private File imageFile;
    private boolean locked;
    /**
     * Chooses which side rectangle onDraw fills; it only matters once a BOTTOM panel type has
     * created those rectangles.
     */
    private SlideDirection direction = SlideDirection.LEFT;

    public PanelButtonView(Context context, PANEL_TYPE panelType, ButtonType buttonType,
                           PanelButtonCallback callback)
    {
        super(context);

        this.panelType = panelType;
        this.buttonType = buttonType;
        this.callback = callback;

        setScaleType(ScaleType.FIT_XY);

        init();
    }

    private void init()
    {
        // This must come first, because loadDimensions reads config only when imageFile exists.
        loadButtonImage();
        loadDimensions();
        initPaint();
        computeRects();
        setupClick();
    }

    private void loadButtonImage()
    {
        // Each ButtonType maps to its own panel asset. HANDLE_OPEN and HANDLE_CLOSE share one
        // image and differ only in the drawn fallback.
        switch (buttonType)
        {
            case HANDLE_OPEN:
            case HANDLE_CLOSE:
                imageFile = PanelAssets.getAsset(getContext(), PanelAssets.PanelAssetType.PANEL_BUTTON_HANDLE);
                break;
            case EXIT:
                imageFile = PanelAssets.getAsset(getContext(), PanelAssets.PanelAssetType.PANEL_BUTTON_EXIT);
                break;
            case ABOUT_DORLEBEX:
                imageFile = PanelAssets.getAsset(getContext(), PanelAssets.PanelAssetType.PANEL_BUTTON_ABOUT_DORLEBEX);
                break;
            case PARENTAL_LOCK:
                imageFile = PanelAssets.getAsset(getContext(), PanelAssets.PanelAssetType.PANEL_BUTTON_PARENTAL_LOCK);
                break;
        }
    }

    private void initPaint()
    {
        color = Color.parseColor("#ffffff");
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);

        // Routes this view's drawing through a software layer painted with this paint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    private void computeRects()
    {
        // Each lock coordinate is a fixed fraction of the size; for example, with width 142 the
        // lock body starts at x 37.
        float lockBodyLeft = width * 0.26056338028169014f;
        float lockBodyTop = height * 0.4084507042253521f;
        float lockBodyRight = width * 0.7323943661971831f;
        float lockBodyBottom = height * 0.7605633802816901f;
        lockBodyRect = new RectF(lockBodyLeft, lockBodyTop, lockBodyRight, lockBodyBottom);

        float lockKeyholeLeft = width * 0.47887323943661975f;
        float lockKeyholeTop = height * 0.5492957746478873f;
        float lockKeyholeRight = width * 0.5211267605633803f;
        float lockKeyholeBottom = height * 0.6830985915492957f;
        lockKeyholeRect = new RectF(lockKeyholeLeft, lockKeyholeTop,
            lockKeyholeRight, lockKeyholeBottom);

        float backLeft, backTop, backRight, backBottom;
        switch (panelType)
        {
            // backRect fills the top half for TOP, the bottom half for BOTTOM, the left half for
            // LEFT and the right half for RIGHT. height / 2 is integer division, so a height of
            // 195 gives 97.
            case TOP:
                backLeft = 0;
                backTop = 0;
                backRight = width;
                backBottom = height / 2;
                backRect = new RectF(backLeft, backTop, backRight, backBottom);
                break;
            case BOTTOM:
                backLeft = 0;
                backTop = height / 2;
                backRight = width;
                backBottom = height;
                backRect = new RectF(backLeft, backTop, backRight, backBottom);

                // Only BOTTOM creates rightRect and leftRect; onDraw fills one of them with the
                // button color, chosen by direction.
                float rightLeft = 0;
                float rightTop = height;
                float rightRight = width / 2;
                float rightBottom = 0;
                rightRect = new RectF(rightLeft, rightTop, rightRight, rightBottom);

                float leftLeft = width / 2;
                float leftTop = height;
                float leftRight = width;
                float leftBottom = 0;
                leftRect = new RectF(leftLeft, leftTop, leftRight, leftBottom);
                break;
            case LEFT:
                backLeft = 0;
                backTop = 0;
                backRight = width / 2;
                backBottom = height;
                backRect = new RectF(backLeft, backTop, backRight, backBottom);
                break;
            case RIGHT:
                backLeft = width / 2;
                backTop = 0;
                backRight = width;
                backBottom = height;
                backRect = new RectF(backLeft, backTop, backRight, backBottom);
                break;
        }

        float boundsLeft = 0;
        float boundsTop = 0;
        float boundsRight = width;
        float boundsBottom = height;
        // Covers the whole view and is drawn as the rounded button body.
        bounds = new RectF(boundsLeft, boundsTop, boundsRight, boundsBottom);
    }

    private void loadDimensions()
    {
        float density = DisplayUtils.getDensity(getContext());

        // These values are used when no image file exists or parsing fails, before the density
        // scaling below.
        width = 130;
        height = 130;
        animationMode = 1;

        // Config is consulted only when the image asset exists; otherwise the drawn button stays
        // 130 by 130 before scaling.
        if (imageFile != null && imageFile.exists())
        {
            String dimensionsWidthOverride = "142";
            String dimensionsHeightOverride = "142";
            String animationModeOverride = "1";
            String dimensionsWidth = ConfigReader.getString(getContext(),
                "PANEL_BUTTON_WIDTH", dimensionsWidthOverride,
                0);
            String dimensionsHeight = ConfigReader.getString(getContext(),
                "PANEL_BUTTON_HEIGHT", dimensionsHeightOverride,
                0);
            String animationModeStr = ConfigReader.getString(getContext(),
                "PANEL_BUTTON_ANIMATION", animationModeOverride,
                0);
            // If a parse throws, values parsed before it keep their new value. For example, a bad
            // height string leaves the parsed width with height 130 and animationMode 1.
            try
            {
                width = Integer.parseInt(dimensionsWidth);
                height = Integer.parseInt(dimensionsHeight);
                animationMode = Integer.parseInt(animationModeStr);
            }
            catch (Exception ex)
            {
                Logger.error(tag, "Error when trying to init image parameters: " + ex.getMessage());
            }
        }

        // The compound assignment casts back to int and truncates: 142 at density 2.625 gives 372,
        // and 130 at 1.5 gives 195.
        width *= density;
        height *= density;
    }

    private void setupClick()
    {
        ButtonClickListener listener = new ButtonClickListener(this);
        setOnClickListener(listener);
    }

    private void loadImage()
    {
        // Returns once a drawable is set, so repeated onDraw calls stop asking ImageLoader2 for
        // the file after the view has been filled.
        if (!imageFile.exists() || getDrawable() != null)
            return;

        if (imageFile != null)
            ImageLoader2.with(getContext()).load(imageFile).into(PanelButtonView.this);
    }

    public void setColor(int color)
    {
        this.color = color;
        this.invalidate();
    }

    public void setPanelType(PANEL_TYPE panelType)
    {
        this.panelType = panelType;
        // These are cleared first because only the BOTTOM branch of computeRects sets them, and
        // onDraw draws a side rectangle whenever both are non-null.
        rightRect = null;
        leftRect = null;
        computeRects();
        this.invalidate();
    }

    public void setDirection(SlideDirection direction)
    {
        this.direction = direction;
        this.invalidate();
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With the image file present, the ImageView draws it and this branch only triggers the
        // load; the shapes below are drawn only when the file is absent.
        if (imageFile.exists())
        {
            loadImage();
        }
        else
        {
            float cx = width * 0.5f;
            float cy = height * 0.5f;

            // The color is reset on every draw because each icon branch leaves the paint in
            // another color.
            paint.setColor(color);
            float cornerRadius = width * 0.352112676056338f;
            // backRect and the rounded bounds share one color, so the half that backRect covers
            // loses its rounded corners.
            canvas.drawRect(backRect, paint);

            if (rightRect != null && leftRect != null)
            {
                switch (direction)
                {
                    case RIGHT:
                        canvas.drawRect(rightRect, paint);
                        break;
                    case LEFT:
                        canvas.drawRect(leftRect, paint);
                        break;
                }
            }

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            switch (buttonType)
            {
                // draw vertical line
                case HANDLE_OPEN:
                    paint.setColor(Color.parseColor("#39b0c5"));
                    float left = width * 0.43661971830985913f;
                    float top = height * 0.1971830985915493f;
                    float right = width * 0.5633802816901409f;
                    float bottom = height * 0.8028169014084507f;
                    // The bar is drawn upright and then again rotated 90 degrees about the center,
                    // forming a plus sign. save and restore keep the rotation from reaching later
                    // draws.
                    canvas.drawRect(left, top, right, bottom, paint);

                    // draw horizontal line
                    canvas.save();
                    canvas.rotate(90, cx, cy);
                    canvas.drawRect(left, top, right, bottom, paint);
                    canvas.restore();
                    break;

                // draw crossed lines
                case HANDLE_CLOSE:
                    paint.setColor(Color.parseColor("#39b0c5"));
                    left = width * 0.43661971830985913f;
                    top = height * 0.1971830985915493f;
                    right = width * 0.5633802816901409f;
                    bottom = height * 0.8028169014084507f;
                    canvas.save();
                    // The same bar turned by plus and minus 45 degrees about the center forms an
                    // X.
                    canvas.rotate(45, cx, cy);
                    canvas.drawRect(left, top, right, bottom, paint);
                    canvas.restore();
                    canvas.save();
                    canvas.rotate(-45, cx, cy);
                    canvas.drawRect(left, top, right, bottom, paint);
                    canvas.restore();
                    break;

                case EXIT:
                    break;

                // draw circles
                case ABOUT_DORLEBEX:
                    // Five colored circles are drawn, then a circle in the button color over the
                    // middle of them.
                    float cr = width * 0.15845070422535213f;
                    paint.setColor(Color.parseColor("#d90000"));
                    canvas.drawCircle(width * 0.2992957746478873f, height * 0.5809859154929577f,
                        cr, paint);
                    cr = width * 0.15845070422535213f;
                    paint.setColor(Color.parseColor("#4aaed3"));
                    canvas.drawCircle(width * 0.7007042253521126f, height * 0.5809859154929577f,
                        cr, paint);
                    cr = width * 0.17605633802816903f;
                    paint.setColor(Color.parseColor("#f7da32"));
                    canvas.drawCircle(width * 0.5035211267605634f, height * 0.32042253521126763f,
                        cr, paint);
                    cr = width * 0.15845070422535213f;
                    paint.setColor(Color.parseColor("#f79e3d"));
                    canvas.drawCircle(width * 0.30633802816901406f, height * 0.4119718309859155f,
                        cr, paint);
                    cr = width * 0.15845070422535213f;
                    paint.setColor(Color.parseColor("#a7d125"));
                    canvas.drawCircle(width * 0.6936619718309859f, height * 0.4119718309859155f,
                        cr, paint);

                    cr = width * 0.17605633802816903f;
                    paint.setColor(color);
                    canvas.drawCircle(width * 0.5f, height * 0.5211267605633803f, cr, paint);
                    break;

                // draw lock with handle
                case PARENTAL_LOCK:

                    float radius;
                    // Both states draw a filled shackle circle. The unlocked state uses a
                    // different color and also paints a rotated rectangle in the button color
                    // across part of the circle.
                    if (locked)
                    {
                        paint.setColor(Color.parseColor("#39b0c5"));
                        radius = width * 0.20422535211267606f;
                        cx = width * 0.5f;
                        cy = height * 0.3591549295774648f;
                        canvas.drawCircle(cx, cy, radius, paint);
                    }
                    else
                    {
                        paint.setColor(Color.parseColor("#fe9400"));
                        radius = width * 0.20422535211267606f;
                        cx = width * 0.5f;
                        cy = height * 0.3591549295774648f;
                        canvas.drawCircle(cx, cy, radius, paint);

                        float rotAngle = -45;
                        float rotX = width * 0.6901408450704225f;
                        float rotY = height * 0.36971830985915494f;
                        canvas.save();
                        canvas.rotate(rotAngle, rotX, rotY);
                        left = width * 0.5070422535211268f;
                        top = height * 0.2535211267605634f;
                        right = width * 0.8732394366197183f;
                        bottom = height * 0.48591549295774647f;
                        paint.setColor(color);
                        canvas.drawRect(left, top, right, bottom, paint);
                        canvas.restore();
                    }

                    // A smaller circle in the button color hollows the shackle into a ring, and
                    // the lock body is then drawn over its lower part.
                    paint.setColor(color);
                    radius = width * 0.11971830985915492f;
                    cx = width * 0.5f;
                    cy = height * 0.3591549295774648f;
                    canvas.drawCircle(cx, cy, radius, paint);

                    paint.setColor(Color.parseColor("#39b0c5"));
                    float rx = width * 0.07042253521126761f;
                    float ry = width * 0.07042253521126761f;
                    canvas.drawRoundRect(lockBodyRect, rx, ry, paint);

                    // The keyhole is a slot plus a small circle centered on the slot's top edge,
                    // both in the button color.
                    paint.setColor(color);
                    canvas.drawRect(lockKeyholeRect, paint);
                    cr = width * 0.056338028169014086f;
                    cx = width * 0.5f;
                    cy = height * 0.5492957746478873f;
                    canvas.drawCircle(cx, cy, cr, paint);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, and the view always reports its own size, for example 260
        // by 260 for the 130 default at density 2.
        setMeasuredDimension(width, height);
    }

    /**
     * Supplied by the button's creator; ButtonClickListener calls onClicked on every tap, before
     * any animation.
     */
    public interface PanelButtonCallback
    {
        void onClicked();

        void onDismissed();
    }
}
