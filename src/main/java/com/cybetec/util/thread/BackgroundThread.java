/*
 * Runs a batch of tasks once, in the order added, on its own thread. A single task is kept in
 * mTask, and a second one moves both into mTasks. Each listener is called after its task, on the
 * main thread after start(true), otherwise on this thread.
 */
package com.cybetec.util.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.List;

public class BackgroundThread extends Thread {
	private List<BackgroundTask> mTasks;
	private BackgroundTask mTask;
	private Handler mHandler;
	private boolean mIsStarted;
	private boolean mIsCanceled;
	
	public BackgroundThread() {
	}
	
	public BackgroundThread(Runnable run, CompleteListener listener) {
		this();
		addTask(run, listener);
	}
	
	public void addTask(Runnable run, CompleteListener listener) {
		// Ignored once run has begun, since the batch runs only once.
		if(mIsStarted) {
			return;
		}
		BackgroundTask task = new BackgroundTask();
		task.run = run;
		task.listener = listener;
		addTask(task);
	}
	
	private void addTask(BackgroundTask task) {
		if(mTask == null) {
			mTask = task;
		} else {
			// Created on the second task and seeded with the first, so mTasks, when present, holds
			// every task.
			if(mTasks == null) {
				mTasks = new ArrayList<BackgroundTask>();
				mTasks.add(mTask);
			}
			mTasks.add(task);
		}
	}
	
	@Override
	public void run() {
		mIsStarted = true;		
		if(mTasks != null) {
			for(BackgroundTask t : mTasks) {
				executeTask(t);
			}
		} else if(mTask != null) {
			executeTask(mTask);
		}
	}
	
	/**
	 * Cancel is checked after the runnable, so it skips listeners but every queued runnable still
	 * runs.
	 */
	private void executeTask(BackgroundTask t) {
		t.run.run();
		if(mIsCanceled) {
			return;
		}
		if(t.listener != null) {
			if(mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(0, t.listener));
			} else {
				t.listener.complete();
			}
		}
	}
	
	public void cancel() {
		mIsCanceled = true;
	}
	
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
}
