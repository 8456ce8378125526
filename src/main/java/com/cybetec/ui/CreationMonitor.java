package com.cybetec.ui;

import com.cybetec.util.CompleteListener;

/**
 * Counts the content loads still running while a page is created. The listener runs once the
 * count falls back to zero.
 */
public class CreationMonitor {

    private int mCounter;
    private CompleteListener mListener;

    public synchronized void setListener(CompleteListener listener) {
        mListener = listener;
    }

    public synchronized void increment() {
        mCounter++;
    }

    public void decrement() {
        CompleteListener listener = null;
        synchronized (this) {
            if (mCounter > 0) {
                mCounter--;
                if (mCounter == 0) {
                    listener = mListener;
                }
            }
        }
        // called outside the lock, so the listener may start another load
        if (listener != null) {
            listener.complete();
        }
    }

    public synchronized boolean isFinished() {
        return mCounter == 0;
    }
}
