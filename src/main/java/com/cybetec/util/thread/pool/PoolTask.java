package com.cybetec.util.thread.pool;

/**
 * A task of BackgroundThreadPool. Equal tasks (by equals) are not run at the same time.
 */
public interface PoolTask<R> {
    /** Runs the task on a pool thread and returns its result. */
    R execute();
}
