package com.cybetec.util.image;

import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF decoded for drawing frame by frame.
 */
public class MovieBody {

    public final Movie movie;

    public MovieBody(Movie movie) {
        this.movie = movie;
    }

    /**
     * The movie of a GIF stream, or null when the stream is no animation (one frame or not a GIF).
     */
    public static MovieBody create(InputStream is) throws IOException {
        Movie movie = Movie.decodeStream(is);
        if (movie == null || movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0) {
            return null;
        }
        return new MovieBody(movie);
    }
}
