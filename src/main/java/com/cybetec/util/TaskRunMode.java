package com.cybetec.util;

/**
 * How a long task shows itself to the user while it runs.
 */
public enum TaskRunMode {
    /** Runs in the background with nothing shown. */
    BG,
    /** Runs in front: a waiting screen covers the page. */
    FRONT,
    /** The page is dimmed under a progress indicator. */
    DIM,
    /** A small hour glass is shown over the page. */
    HOUR_GLASS
}
