package com.cybetec.util.thread;

import com.cybetec.util.CompleteListener;

/**
 * A job for a background thread and the listener told when it has run.
 */
class BackgroundTask {
    Runnable run;
    CompleteListener listener;
}
