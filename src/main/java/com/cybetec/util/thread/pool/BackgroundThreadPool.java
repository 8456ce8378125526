/*
 * Spreads tasks from a shared PoolTaskList over a fixed number of worker threads and reports each
 * result to an optional listener. Threads are created once, at construction when start is true or
 * on the first runTaskList call. Adding, popping and reading each worker's current task happen
 * under mSyncObject, while execute runs outside it. A woken worker pops tasks until one is not
 * equal to a task another worker is running, runs it, and calls onTaskFinished on its own thread.
 */
package com.cybetec.util.thread.pool;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundThreadPool<R, T extends PoolTask<R>> {
	private final Object mSyncObject = new Object();
	private final PoolTaskList<T> mTaskList;
	private final int mThreadsCount;
	private List<PoolThread> mThreads;
	private PoolTaskListener<R, T> mListener;
	
	public BackgroundThreadPool(PoolTaskList<T> taskList, int threadsCount, boolean start) {
		mTaskList = taskList;
		mThreadsCount = threadsCount;
		if(start) {
			createThreadsIfNeeded();
		}
	}
	
	public void setTaskListener(PoolTaskListener<R, T> listener) {
		mListener = listener;
	}
	
	/**
	 * Builds threads on the first call only; a count of zero gives a pool that never runs tasks.
	 */
	private void createThreadsIfNeeded() {
		if(mThreads == null) {
			mThreads = new ArrayList<PoolThread>(mThreadsCount);
			for(int i = 0; i < mThreadsCount; i++) {
				PoolThread thread = new PoolThread();
				thread.start();
				mThreads.add(thread);
			}
		}
	}
	
	public void runTaskList(List<T> tasks) {
		createThreadsIfNeeded();
		synchronized (mSyncObject) {
			mTaskList.add(tasks);
		}

		// Every worker is woken; those finding nothing wait again.
		for(PoolThread t : mThreads) {
			t.wakeUp();
		}
	}
	
	public void runTaskList(T task) {
		createThreadsIfNeeded();
		synchronized (mSyncObject) {
			mTaskList.add(task);
		}

		for(PoolThread t : mThreads) {
			t.wakeUp();
		}
	}
	
	/**
	 * Each worker finishes its current task, then exits; queued tasks stay in the list.
	 */
	public void dead() {
		if(mThreads != null) {
			for(PoolThread t : mThreads) {
				t.dead();
			}
		}
		
	}
	
	/**
	 * Removes queued tasks only; running ones finish and are reported.
	 */
	public void cancelCurrentTasks() {
		synchronized (mSyncObject) {
			mTaskList.clear();
		}
	}
	
	/**
	 * Compares with equals against each worker's current task; false before any thread exists.
	 */
	public boolean isNowRunning(Object other) {
		synchronized (mSyncObject) {
			// check whether the task is already running in one of the threads
			if(mThreads == null) {
				return false;
			}
			for(PoolThread t : mThreads) {
				if(t.isEqualsCurrent(other)) {
					return true;
				}
			}
			return false;
		}
	}
	
	private void onTaskFinished(R result, T task) {
		if(mListener != null) {
			mListener.onTaskFinished(result, task);
		}
	}
	
	private class PoolThread extends Thread {
		/**
		 * Set and cleared under mSyncObject, so isNowRunning sees a consistent value.
		 */
		private T mCurrentTask;
		
		private boolean mAlive = true;
		
		private final Object mWakeObject = new Object();
		
		/**
		 * Records a wake-up that arrives while busy, so the next wait is skipped instead of
		 * sleeping with tasks queued.
		 */
		private boolean mWakeRequested;
		
		@Override
		public void run() {
			while(mAlive) {
				synchronized (mSyncObject) {
					do {
						PoolTask<R> task = mTaskList.popTask();
						if(task == null) {
							break;
						}
						// This worker's own mCurrentTask is null here, so only other workers are
						// compared. A task equal to a running one is dropped from the list and the
						// next is popped.
						if(!isNowRunning(task)) {
							@SuppressWarnings("unchecked")
							T tmpTask = (T)task;
							mCurrentTask = tmpTask;
							break;
						}
					} while (true);
				}
				if(mCurrentTask != null) {
					R result = mCurrentTask.execute();
					BackgroundThreadPool.this.onTaskFinished(result, mCurrentTask);
					synchronized (mSyncObject) {
						mCurrentTask = null;
					}					
				} else {
					synchronized (mWakeObject) {
						try {
							if(!mWakeRequested) {
								mWakeObject.wait();
							}
							mWakeRequested = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		boolean isEqualsCurrent(Object other) {
			return mCurrentTask != null && mCurrentTask.equals(other);
		}
		
		/**
		 * Wakes the thread so a waiting worker re-checks mAlive and exits.
		 */
		public void dead() {
			mAlive = false;
			wakeUp();
		}
		
		public void wakeUp() {
			synchronized (mWakeObject) {
				mWakeRequested = true;
				mWakeObject.notifyAll();
			}
		}
	}
}
