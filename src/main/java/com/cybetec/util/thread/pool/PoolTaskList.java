package com.cybetec.util.thread.pool;

import java.util.LinkedList;

/**
 * The queue of a BackgroundThreadPool: tasks run first in, first out, and a task already waiting
 * is not queued twice. The pool locks around every call.
 */
public class PoolTaskList<T> {

    protected final LinkedList<T> mTasks = new LinkedList<T>();

    public void add(T task) {
        if (task != null && !mTasks.contains(task)) {
            mTasks.add(task);
        }
    }

    public void add(java.util.List<T> tasks) {
        for (T task : tasks) {
            add(task);
        }
    }

    /**
     * The next task, taken off the queue, or null when it is empty.
     */
    public T popTask() {
        return mTasks.isEmpty() ? null : mTasks.removeFirst();
    }

    public void clear() {
        mTasks.clear();
    }
}
