package com.cybetec.util.thread.pool;

/**
 * Told on the pool thread when a task has run.
 */
public interface PoolTaskListener<R, T> {
    void onTaskFinished(R result, T task);
}
