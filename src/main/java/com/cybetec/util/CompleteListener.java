package com.cybetec.util;

/**
 * Called when a task (a background job, an animation, a page load) has finished.
 */
public interface CompleteListener {
    void complete();
}
