package com.cybetec.util.thread;

/**
 * A running worker that can drop its pending tasks and be stopped.
 */
public interface IThread {
    /** Drops the tasks not started yet, and the results of a running one. */
    void cancelCurrentTasks();

    /** Stops the worker once its current task is done. */
    void dead();
}
