package com.lorvono.cmm;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over mData; subclasses supply getView.
 */
public abstract class CAdapter<T> extends BaseAdapter {

	protected List<T> mData = new ArrayList<T>();

	/**
	 * May be called off the UI thread with bNotify false; the caller then notifies on the UI
	 * thread.
	 */
	synchronized public void add(T item, boolean bNotify) {
		mData.add(item);
		if (bNotify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the list without notifying.
	 */
	synchronized public void clear() {
		mData.clear();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
