package com.cybetec.calc.page;

import com.cybetec.model.data.Data;
import com.cybetec.util.TaskRunMode;

import java.util.List;

/**
 * The records a duplicated article is repeated for, handed out one by one, and the collections
 * they come from (to fetch more when they run out).
 */
public class DataDuplicatedItem {
	private final List<Data> mDatas;
	private int mPosition;
	private List<String> mCollections;
	private boolean mCheckFully;
	private TaskRunMode mMode = TaskRunMode.BG;

	/** datas may be null: no records. */
	public DataDuplicatedItem(List<Data> datas) {
		mDatas = datas;
	}

	/** True when every record has been handed out. */
	public boolean isEmpty() {
		return mDatas == null || mPosition >= mDatas.size();
	}

	/** The next record; isEmpty() must be false. */
	public Data getNextData() {
		return mDatas.get(mPosition++);
	}

	protected int getPosition() {
		return mPosition;
	}

	public void setCollections(List<String> collections) {
		mCollections = collections;
	}

	public List<String> getCollections() {
		return mCollections;
	}

	public boolean hasCollections() {
		return mCollections != null && !mCollections.isEmpty();
	}

	public void setCheckFully(boolean checkFully) {
		mCheckFully = checkFully;
	}

	public boolean isCheckFully() {
		return mCheckFully;
	}

	public void setMode(TaskRunMode mode) {
		mMode = mode;
	}

	public TaskRunMode getMode() {
		return mMode;
	}
}
