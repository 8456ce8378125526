/*
 * Plays an animated Movie for an image node. Each drawOnCanvas picks the frame from the wall-clock
 * time since the first draw, taken modulo the duration so the animation loops, and then rebuilds
 * drawMatrix from the node's scale type and gravity. It does not schedule further redraws itself.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.ui.container.UIContainerView;

public class DrawMovie extends DrawObjectBase<UINodeImage> {
	
    private Matrix drawMatrix = new Matrix();
    
    /**
     * Package-private so other painters in this package can reach the movie.
     */
    Movie movie;

    /**
     * Zero means no frame has been drawn yet; the first draw stores the current time here.
     */
    private long movieStart;
    
    private Paint paint;
    
	DrawMovie(UIContainerView parent, UINodeImage node, Movie movie) {
	    super(parent, node);
	    this.movie = movie;
	    paint = new Paint();
	    paint.setAntiAlias(true);
	}

    @Override
    public void drawOnCanvas(Canvas canvas) {
        final long now = System.currentTimeMillis();
        int reltime = 0;
        if (movieStart == 0) { // first time
            movieStart = now;
        }
        // For example, a 1000 ms movie 2500 ms after the first draw shows frame time 500; a movie
        // with no duration always shows time 0.
        if (movie.duration() > 0) {
            reltime = (int) ((now - movieStart) % movie.duration());
            movie.setTime(reltime);
        } else {
            movie.setTime(0);
        }
        configureBounds();
        int count = canvas.getSaveCount();
        canvas.save();
        canvas.concat(drawMatrix);
        // An exception from drawing is printed and swallowed, and the canvas is still restored.
        try {
            movie.draw(canvas, 0, 0, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restoreToCount(count);
    }
    
    /**
     * Offsets are relative to the canvas origin; node.rect's left and top are not added, only its
     * size is used.
     */
    private void configureBounds() {
        final int mw = movie.width();
        final int mh = movie.height();
        final int vw = node.rect.width();
        final int vh = node.rect.height();
        final float wMulti = (float) vw / mw;
        final float hMulti = (float) vh / mh;
        if (node.scaleType == UINodeImage.STRETCH) {
        	drawMatrix.setScale(wMulti, hMulti);
        } else if (node.scaleType == UINodeImage.CROP) {
            float scale;
            float dx = 0, dy = 0;
            // Crop always centres and ignores gravity; for example, a 400x200 movie in a 200x200
            // rect scales by 1 and shifts by -100 in x.
            if (mw * vh - vw * mh > 0) {
                scale = (float) vh / (float) mh;
                dx = (vw - mw * scale) * 0.5f;
            } else {
                scale = (float) vw / (float) mw;
                dy = (vh - mh * scale) * 0.5f;
            }
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate(dx, dy);
        } else if (node.scaleType == UINodeImage.FIT) {
            float scale;
            float dx = 0, dy = 0;
            // Fit scales by height when the movie is taller than the rect and then aligns
            // horizontally, otherwise it scales by width and aligns vertically.
            if (mw * vh - vw * mh < 0) {
                scale = (float) vh / (float) mh;
                if (node.horGravity == UINodeImage.CENTER) {
                    dx = (vw - mw * scale) * 0.5f;
                } else if (node.horGravity == UINodeImage.RIGHT) {
                    dx = vw - mw * scale;
                }
            } else {
                scale = (float) vw / (float) mw;
                if (node.vertGravity == UINodeImage.CENTER) {
                    dy = (vh - mh * scale) * 0.5f;
                } else if (node.vertGravity == UINodeImage.BOTTOM) {
                    dy = vh - mh * scale;
                }
            }
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate(dx, dy);
        } else {
            drawMatrix.setScale(1, 1);
            float dx = 0, dy = 0;
            if (node.horGravity == UINodeImage.CENTER) {
                // Integer division, so an odd slack rounds toward zero.
                dx = (vw - mw) / 2;
            } else if (node.horGravity == UINodeImage.RIGHT) {
                dx = vw - mw;
            }
            if (node.vertGravity == UINodeImage.CENTER) {
                dy = (vh - mh) / 2;
            } else if (node.vertGravity == UINodeImage.BOTTOM) {
                dy = vh - mh;
            }
            drawMatrix.postTranslate(dx, dy);
        }
    }

}
