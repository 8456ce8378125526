/*
 * Draws one image node's bitmap into its container's canvas, using the focused picture instead
 * when the node has a focus state, is focused and has a focused-picture loader. loadContent starts
 * one ImageLoader per picture. Their callbacks either invalidate the parent or call
 * invalidateMovie, which places a MovieView child at index 0 of the parent and, when deeper
 * painters overlap the node, adds an overlay view that redraws them on top. Each drawOnCanvas
 * passes the chosen drawable through ConfigureBounds to get its bounds, matrix and clip.
 * onScreenChanged loads content when the node first becomes visible, and deleteContent removes the
 * loaders, the views and the media listener.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.media1.MediaManager;
import com.cybetec.media1.PlayListener;
import com.cybetec.model.data.Picture;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.util.image.MovieBody;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class DrawImage extends DrawObjectBase<UINodeImage> implements ILifeCycle, IScreenChanged,
        ILoadContent {

    /**
     * Drawable picked on each draw from the focused or the normal loader; it is null until a
     * loader exists and again after deleteContent.
     */
    private BitmapDrawable toDraw;

    /**
     * True from loadContent until deleteContent, so onScreenChanged loads or deletes only when the
     * state actually changes.
     */
    private boolean isInit;

    private ImageLoader bgImageLoader;

    private ImageLoader bgFocusedImageLoader;

    /**
     * Child view added to mParent by setMovieView; null whenever no movie is shown.
     */
    private MovieView movieView;

    /**
     * The node.rect taken before the first movie replaced it; kept across calls, including
     * deleteContent, so every later movie is centred against that first size and not against an
     * already shrunk rect.
     */
    private Rect movieBaseRect;

    /**
     * Full-size overlay that repaints the painters lying above the movie view; null when none
     * overlap.
     */
    private View helpView;

    /**
     * Registered with MediaManager only when the node is visibleWhileVideoLoading.
     */
    private PlayListener mediaListener;

    /**
     * One reused instance; update overwrites every field on each draw, so nothing carries over
     * from the previous frame except when update returns early on null input.
     */
    private class ConfigureBounds {

        final Matrix drawMatrix = new Matrix();

        /**
         * Clip in the drawable's own coordinates, because drawOnCanvas applies it after
         * concatenating drawMatrix.
         */
        final Rect clipRect = new Rect();

        /**
         * Offset of the drawable inside the target box set by gravity; it stays 0 for left or top
         * gravity and for any axis the chosen scale type does not align.
         */
        private float dx, dy;

        /**
         * Drawn size: it starts as the picture size and setScale multiplies it.
         */
        private float dwidth, dheight;

        private int left, top;

        private int height, width;

        /**
         * Uses one factor for both sides, so the aspect ratio is kept; for example, 200x100 with
         * mult 1.5 gives bounds 300x150.
         */
        private void setScale(Drawable toDraw, float mult) {
            dwidth *= mult;
            dheight *= mult;
            toDraw.setBounds(0, 0, Math.round(dwidth), Math.round(dheight));
        }

        /**
         * Gravity other than CENTER or RIGHT leaves dx at the 0 set by update; for example, a box
         * width of 400 and a drawn width of 300 give dx 50 for CENTER, and a drawn width larger
         * than the box gives a negative dx.
         */
        private void calcXOffset(int horGravity) {
            if (horGravity == UINodeImage.CENTER) {
                dx = (width - dwidth) / 2;
            } else if (horGravity == UINodeImage.RIGHT) {
                dx = width - dwidth;
            }
        }

        private void calcYOffset(int vertGravity) {
            if (vertGravity == UINodeImage.CENTER) {
                dy = (height - dheight) / 2;
            } else if (vertGravity == UINodeImage.BOTTOM) {
                dy = height - dheight;
            }
        }

        /**
         * With a null drawable or picture it returns at once and leaves the previous matrix and
         * clip in place.
         */
        void update(Drawable toDraw, Picture picture, float scale) {
            if (toDraw == null || picture == null) {
                return;
            }
            dwidth = picture.width;
            dheight = picture.height;
            left = node.rect.left;
            top = node.rect.top;
            width = node.rect.width();
            height = node.rect.height();

            dx = 0;
            dy = 0;
            // Rotation is applied about the rect centre first; the postTranslate below then moves
            // the drawable's origin into the rect.
            drawMatrix.setRotate(node.rotation, left + width / 2, top + height / 2);

            // Only exactly +90 or -90 swaps the box sides; for example, a 300x200 rect rotated by
            // 90 is laid out as a 200x300 box, and any other angle keeps the sides.
            boolean rotated = (node.rotation + 90 == 0 || node.rotation - 90 == 0);
            if (rotated) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            // Fills the box and ignores the aspect ratio; dx and dy stay 0.
            if (node.scaleType == UINodeImage.STRETCH) {
                toDraw.setBounds(0, 0, width, height);
            } else if (node.scaleType == UINodeImage.CROP) {
                if (node.roundCorners > 0) {
                    toDraw.setBounds(0, 0, width, height);
                } else {
                    // Cross-multiplied aspect test: positive when the picture is wider than the
                    // box. For example, a 400x200 picture in a 200x200 box gives 40000, so it
                    // scales by height to 400x200, centre gravity sets dx to -100, and the clip
                    // becomes (100,0,300,200), which keeps the middle.
                    float src = dwidth * height - width * dheight;
                    if (src > 0) {
                        float mult;
                        mult = (float) height / dheight;
                        setScale(toDraw, mult);
                        calcXOffset(node.horGravity);
                    } else {
                        float mult = (float) width / dwidth;
                        setScale(toDraw, mult);
                        calcYOffset(node.vertGravity);
                    }
                }
            } else if (node.scaleType == UINodeImage.FIT) {
                // Opposite test to crop: a negative value means the picture is taller than the
                // box, so it fits the height and aligns horizontally. Equal aspect ratios take the
                // width branch.
                float src = dwidth * height - width * dheight;
                if (src < 0) {
                    float mult;
                    mult = (float) height / dheight;
                    setScale(toDraw, mult);
                    calcXOffset(node.horGravity);
                } else {
                    float mult = (float) width / dwidth;
                    setScale(toDraw, mult);
                    calcYOffset(node.vertGravity);
                }
            } else {
                // A scale of -1 means the picture's own scale is used; a positive value m draws
                // the picture at 1/m of its size, for example 200x100 at scale 2 gives 100x50, and
                // zero or a negative value keeps the size.
                float mult = scale;
                if (mult == -1.0F) {
                    mult = picture.scale;
                }
                mult = mult > 0 ? 1 / mult : 1; // image have dpi
                setScale(toDraw, mult);
                calcXOffset(node.horGravity);
                calcYOffset(node.vertGravity);
            }

            // For a quarter turn the translation is built from the drawn size and the swapped box
            // instead of dx and dy, which still shape the clip below.
            if (rotated) {
                drawMatrix.postTranslate(left + (dheight - width) / 2, top + (height - dwidth) / 2);
            } else {
                drawMatrix.postTranslate(left + dx, top + dy);
            }
            // The target box expressed in drawable coordinates, so anything that overflows after a
            // crop is cut off.
            clipRect.set(
                    Math.round(-dx),
                    Math.round(-dy),
                    Math.round(width - dx),
                    Math.round(height - dy)
            );

        }

    }

    /**
     * Shared by every drawOnCanvas call of this painter.
     */
    private ConfigureBounds config = new ConfigureBounds();

    public DrawImage(UIContainerView parent, UINodeImage node) {
        super(parent, node);
    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread thread) {
        // Set before the loaders start, so a screen change during loading does not start a second
        // load.
        isInit = true;
        if (node.picture != null) {
            bgImageLoader = new ImageLoader(node.picture, node.scaleType, node.roundCorners);
            // A finished bitmap only needs a repaint of the parent, while a movie needs its child
            // view rebuilt.
            bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    invalidate();
                }
            });
            bgImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
                @Override
                public void onUpdate(MovieBody movie) {
                    invalidateMovie();
                }
            });
            bgImageLoader.setMonitor(monitor, thread);
            bgImageLoader.run();
        }
        if (node.focusedPicture != null) {
            bgFocusedImageLoader = new ImageLoader(node.focusedPicture, node.scaleType, node.roundCorners);
            bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    invalidate();
                }
            });
            bgFocusedImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
                @Override
                public void onUpdate(MovieBody movie) {
                    invalidateMovie();
                }
            });
            bgFocusedImageLoader.setMonitor(monitor, thread);
            bgFocusedImageLoader.run();
        }
        // The listener only acts in onProgressChanged: once playback has moved past zero it stops
        // drawing this image and removes the movie view, one time.
        if (node.visibleWhileVideoLoading) {
            mediaListener = new PlayListener() {
                @Override
                public void unlockSlider() {
                }

                @Override
                public void onSecondaryProgressChanged(float fraction) {
                }

                @Override
                public void lockSlider() {
                }

                @Override
                public void onProgressChanged(float fraction, int timeMls) {
                    if (fraction > 0) {
                        if (needDraw) {
                            needDraw = false;
                            invalidate();
                        }
                        if (movieView != null) {
                            mParent.removeView(movieView);
                            movieView = null;
                        }
                    }

                }

            };
            MediaManager.getInstance().addPlayListener(mediaListener);

        }
    }

    @Override
    public void deleteContent() {
        // Cleared so the next visible onScreenChanged loads everything again.
        isInit = false;
        if (bgImageLoader != null) {
            bgImageLoader.destroy();
            bgImageLoader = null;
        }
        if (bgFocusedImageLoader != null) {
            bgFocusedImageLoader.destroy();
            bgFocusedImageLoader = null;
        }
        toDraw = null;
        deleteMovieView();
        if (helpView != null) {
            mParent.removeView(helpView);
            helpView = null;
        }
        if (mediaListener != null) {
            MediaManager.getInstance().removePlayListener(mediaListener);
            mediaListener = null;
        }
    }

    @Override
    public boolean isStaticContent() {
        // Reported from the node's flag as it stands.
        return node.isStatic;
    }

    /**
     * Always removes the current movie view first, so a hidden node or a picture without a movie
     * leaves none behind; when visible it takes the movie from the same loader drawOnCanvas would
     * use.
     */
    private void invalidateMovie() {
        deleteMovieView();
        MovieBody movie = null;
        if (needDraw) {
            if (node.haveFocusState && node.currentFocus && bgFocusedImageLoader != null) {
                movie = bgFocusedImageLoader.getMovie();
            } else if (bgImageLoader != null) {
                movie = bgImageLoader.getMovie();
            }
        }
        if (movie != null) {
            setMovieView(movie.movie);
        }
    }

    @Override
    public void changeVisibility(VisibilityControllerGlobal vcg) {
        // Read before super updates needDraw, so the movie view is rebuilt only on a real change.
        boolean wasDrawn = needDraw;
        super.changeVisibility(vcg);
        // The movie plays in a view of its own, so it goes and comes back with the image.
        if (needDraw != wasDrawn) {
            invalidateMovie();
        }
    }

    @Override
    protected void onFocusChanged() {
        // Rebuilds the movie before super invalidates, so the focused and the unfocused movie swap
        // together with the bitmap.
        invalidateMovie();
        super.onFocusChanged();
    }

    private void deleteMovieView() {
        if (movieView != null) {
            mParent.removeView(movieView);
            movieView = null;
        }
    }

    private void setMovieView(Movie movie) {
        // Removes the old movie and its overlay first, so repeated calls never stack child views.
        deleteMovieView();
        if (helpView != null) {
            mParent.removeView(helpView);
            helpView = null;
        }
        movieView = new MovieView(mParent.getContext(), mParent, movie, node);
        // node.rect is replaced by a movie-sized rect centred in a box of the original rect's size
        // at the origin. For example, a 400x300 rect with a 200x100 movie becomes (100,100,300,200).
        // Later drawing uses this rect.
        if (node.visibleWhileVideoLoading) {
            // Taken only once; later calls reuse it.
            if (movieBaseRect == null) {
                movieBaseRect = node.rect;
            }
            int width = movie.width();
            int height = movie.height();
            int left = (movieBaseRect.width() - width) / 2;
            int top = (movieBaseRect.height() - height) / 2;
            node.rect = new Rect(left, top, left + width,top + height);
        }
        // Sized and placed by margins from node.rect; index 0 keeps the movie under all other
        // children of the parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(node.rect.width(),
                node.rect.height());
        lp.gravity = Gravity.TOP;
        lp.topMargin = node.rect.top;
        lp.leftMargin = node.rect.left;
        mParent.addView(movieView, 0, lp);

        //collect painters drawn above the movie view
        final List<DrawObjectBase> aboveObjects = new ArrayList<DrawObjectBase>();
        // A painter counts as above when it has a larger deep value and its rect meets this node's
        // rect.
        for (DrawObjectBase painter : mParent.painters) {
            if (painter != this) {
                if (painter.node.deep > node.deep) {
                    if (Rect.intersects(painter.node.rect, node.rect)) {
                        aboveObjects.add(painter);
                    }
                }
            }
        }

        // The overlay is added last, so it sits on top; it spans the whole parent and redraws only
        // the collected painters.
        if (aboveObjects.size() > 0) {
            helpView = new View(mParent.getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    DrawImage.this.mParent.drawPainters(canvas, aboveObjects);
                }
            };
            // Clears the will-not-draw flag so the overlay's onDraw runs.
            helpView.setWillNotDraw(false);
            FrameLayout.LayoutParams lph = new FrameLayout.LayoutParams(mParent.getWidth(),
                    mParent.getHeight());
            lph.gravity = Gravity.TOP;
            mParent.addView(helpView, lph);
        }
    }

    /**
     * Loads outside the normal creation pass with its own monitor and thread. The count brackets
     * loadContent, and the thread starts only after the loaders have been given it.
     */
    public void init() {
        BackgroundThread thread = new BackgroundThread();
        CreationMonitor monitor = new CreationMonitor();
        monitor.increment();
        loadContent(monitor, thread);
        monitor.decrement();
        thread.start(true);
    }

    @Override
    public void onScreenChanged(boolean visible) {
        // Loads only when visible and not yet loaded, and deletes only when hidden and loaded;
        // repeated calls in the same state do nothing.
        if (visible && !isInit) {
            init();
        } else if (!visible && isInit) {
            onDelete();
        }
    }

    /**
     * Draw for canvas
     *
     * @param canvas the Canvas will be drawn
     */
    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (!needDraw) {
            return;
        }
        // The focused picture is used only when its loader exists; otherwise the normal picture is
        // drawn, or nothing.
        if (node.haveFocusState && node.currentFocus
                && bgFocusedImageLoader != null) {
            toDraw = bgFocusedImageLoader.getDrawable();
            config.update(toDraw, node.focusedPicture.picture, node.pictureScale);
        } else {
            if (bgImageLoader != null) {
                toDraw = bgImageLoader.getDrawable();
                config.update(toDraw, node.picture.picture, node.pictureScale);
            } else {
                toDraw = null;
            }
        }
        // Skips drawing until the bitmap has loaded and while it is recycled; save and
        // restoreToCount keep the matrix and clip from leaking to later painters.
        if (toDraw != null && !toDraw.getBitmap().isRecycled()) {
            int count = canvas.getSaveCount();
            canvas.save();
            // scale type 4 tiles the image over the whole rect
            if (node.scaleType == UINodeImage.REPEAT) {
                // Replaces the result of update: identity matrix, clip to the node rect, bounds
                // equal to the node rect.
                config.drawMatrix.reset();
                config.clipRect.set(node.rect);
                toDraw.setBounds(node.rect);
                toDraw.setTileModeX(Shader.TileMode.REPEAT);
                toDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
            // The matrix is applied before the clip, so clipRect is read in the drawable's
            // coordinates.
            canvas.concat(config.drawMatrix);
            canvas.clipRect(config.clipRect);
            toDraw.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    @Override
    public void onDelete() {
        deleteContent();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
