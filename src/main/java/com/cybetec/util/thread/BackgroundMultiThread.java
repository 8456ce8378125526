/*
 * Runs queued Runnables one at a time, in order, on one long-lived worker thread. performTask
 * appends a task and wakes the worker. run takes the head under mSyncObject and executes it
 * outside the lock. Completion goes to the main thread through mHandler after start(true), or is
 * reported directly on the worker otherwise.
 */
package com.cybetec.util.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundMultiThread extends Thread {
	private final List<BackgroundTask> mTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());
	private boolean mAlive = true;
	private final Object mSyncObject = new Object();
	
	private Handler mHandler;
	
	public void performTask(Runnable run, CompleteListener listener) {
		synchronized (mSyncObject) {
			BackgroundTask task = new BackgroundTask();
			task.run = run;
			task.listener = listener;
			mTasks.add(task);
			mSyncObject.notifyAll();
		}
	}
	
	/**
	 * The loop ends after the task in progress; queued tasks are not run.
	 */
	public void dead() {
		synchronized (mSyncObject) {
			mAlive = false;
			mSyncObject.notifyAll();
		}
	}
	
	/**
	 * Drops queued tasks only; a task already taken by run still finishes and reports.
	 */
	public void cancelCurrentTasks() {
		synchronized (mSyncObject) {
			mTasks.clear();
		}
	}
	
	@Override
	public void run() {
		while(mAlive) {
			BackgroundTask task = null;
			synchronized (mSyncObject) {
				if(mTasks.size() > 0) {
					task = mTasks.get(0);
					mTasks.remove(0);					
				}
			}
			// Running outside the lock lets other threads enqueue meanwhile.
			if(task != null) {
				task.run.run();
				if(task.listener != null) {
					if(mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(0, task.listener));
					} else {
						task.listener.complete();
					}
				}
			}
			
			
			synchronized (mSyncObject) {
				// The empty check and wait share performTask's lock, so a task added after the
				// check still wakes the worker.
				if(mAlive && mTasks.size() == 0) {
					try {
						mSyncObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * The handler exists before the thread starts, so every completion goes to the main thread;
	 * plain start() leaves callbacks on the worker.
	 */
	public void start(boolean forUIThread) {
		if(forUIThread) {
			mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					((CompleteListener)msg.obj).complete();
					return true;
				}
			});
		}
		start();
	}
	
	public void post(Runnable run) {
		if(mHandler != null) {
			mHandler.post(run);
		} else {
			// Without a handler the runnable runs at once on the calling thread.
			run.run();
		}
	}
	
}
