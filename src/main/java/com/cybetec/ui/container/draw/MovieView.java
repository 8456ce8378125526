package com.cybetec.ui.container.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.ui.container.UIContainerView;

/**
 * A view that plays an animated picture (GIF) in a loop, placed over the image node's rect and
 * scaled by the node's scale type.
 */
public class MovieView extends View {

    private final DrawMovie mDrawMovie;

    public MovieView(Context context, UIContainerView parent, Movie movie, UINodeImage node) {
        super(context);
        mDrawMovie = new DrawMovie(parent, node, movie);
        // Movie drawing is not supported by the hardware renderer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawMovie.drawOnCanvas(canvas);
        // The next frame is drawn on the next animation tick.
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
