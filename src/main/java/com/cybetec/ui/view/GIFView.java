/*
 * Plays a Movie once, centered in the view, then holds its final frame. The view draws in a
 * software layer. The first-round listener is called once playback has run past the movie's
 * duration; a listener registered after that point is called immediately.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cybetec.util.CompleteListener;

public class GIFView extends View {
	private Matrix mDrawMatrix = new Matrix();
	private Movie mMovie;
	private long mMovieStart;
	private boolean mIsFirstRound = true;
	private Paint mPaint;
	private CompleteListener mFirstRoundListener;

	public GIFView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setWillNotDraw(false);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	public void setMovie(Movie mMovie) {
		this.mMovie = mMovie;
	}

	public void setFirstRoundListener(CompleteListener listener) {
		synchronized (this) {
			if (!mIsFirstRound)
				listener.complete();
			else
				mFirstRoundListener = listener;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mMovie != null) {
			long now = System.currentTimeMillis();

			// A zero start time means the clock starts on the first draw that has a movie.
			if (mMovieStart == 0) {
				mMovieStart = now;
			}

			// Locking together with setFirstRoundListener means a listener is either stored before
			// the flag flips or called at once, so it is never missed.
			synchronized (this) {
				if (mIsFirstRound && (now - mMovieStart) > mMovie.duration()) {
					mIsFirstRound = false;
					if (mFirstRoundListener != null)
						mFirstRoundListener.complete();
				}
			}

			if (mIsFirstRound) {
				// Math.max guards the modulo against a zero duration; for example, 1200 ms elapsed
				// with a 1000 ms duration plays frame 200.
				int relTime = (int) ((now - mMovieStart) % Math.max(mMovie.duration(), 1));
				mMovie.setTime(relTime);
			} else {
				mMovie.setTime(mMovie.duration());
			}

			int w = mMovie.width();
			int h = mMovie.height();
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();
			// The offset centers the movie using integer division; for example, a 101 px movie on
			// a 300 px canvas gives dx = 99.
			float dx = (cw - w) / 2;
			float dy = (ch - h) / 2;
			mDrawMatrix.setTranslate(dx, dy);

			int sc = canvas.getSaveCount();
			canvas.save();
			canvas.concat(mDrawMatrix);

			try {
				mMovie.draw(canvas, 0, 0, mPaint);
			} catch (Exception e) {
				e.printStackTrace();
			}

			canvas.restoreToCount(sc);

			// Redraws are requested only during the first round, so the final frame stays static
			// afterwards.
			if (mIsFirstRound)
				invalidate();
		}
	}
}
