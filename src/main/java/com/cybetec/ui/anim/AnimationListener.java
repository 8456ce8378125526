package com.cybetec.ui.anim;

/**
 * Receives the values of an AnimationThread; finished is true with the last value.
 */
public interface AnimationListener {
    void onProgress(float value, boolean finished);
}
