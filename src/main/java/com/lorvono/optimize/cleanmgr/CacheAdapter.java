/*
 * Holds the list of scanned apps with cache for a ListView, along with a running total of their
 * cache bytes in mlCacheSize. Most methods that read or change the list are synchronized on the
 * adapter. Each CacheView builds its own row. The ignore flag on each item decides which apps
 * hasCleanItem and getCleanItems treat as cleanable.
 */
package com.lorvono.optimize.cleanmgr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class CacheAdapter extends ArrayAdapter<CacheView>
{
	private CacheView.OnIgnoreChangeListener mOnIgnoreChangeListener;
	
	Context mCtx;
	LayoutInflater mInflater;
	boolean bAnim;
	List<CacheView> mDatas;
	/**
	 * Sum of cache bytes of the listed apps: add raises it by the item's own size, remove lowers
	 * it by the amount the caller passes, and clear sets it to zero.
	 */
	long mlCacheSize;
	
	public CacheAdapter(Context ctx)
	{
		bAnim = false;
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
		mDatas = new ArrayList<CacheView>();
	}
	
	@Override
	public synchronized int getCount()
	{
		return mDatas.size();
	}
	
	@Override
	public CacheView getItem(int position)
	{
		return mDatas.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is the item's hashCode rather than its position.
		return getItem(position).hashCode();
	}
	
	// When app's ignore checked state changed, need update the adapter's data
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CacheView cache = getItem(position);
		cache.setOnIgnoreChangeListener(mOnIgnoreChangeListener);
		// Each call has the CacheView inflate a fresh row, and bAnim decides whether that row
		// keeps its layout animation.
		return cache.getView(bAnim, mCtx, mInflater);
	}

	public void setAnimation(boolean bAnim)
	{
		this.bAnim = bAnim;
	}
	
	public List<CacheView> getAll()
	{
		// Returns the backing list itself, not a copy; copyAll gives a separate list instead.
		return mDatas;
	}
	
	public void setOnIgnoreChangeListener(CacheView.OnIgnoreChangeListener l)
	{
		mOnIgnoreChangeListener = l;
	}

	// If any of the apps can be cleaned up
	public synchronized boolean hasCleanItem()
	{
		boolean ret = false;
		for (CacheView i : mDatas)
			if (!i.isIgnore())
			{
				ret = true;
				break;
			}
		
		return ret;
	}
	
	// Set all apps's ignored state and
	// whether need notify the date changed
	public synchronized void setAllIgnore(boolean bIgnore, boolean bNotify)
	{
		for (CacheView i : mDatas)
			i.setIgnore(bIgnore);
		
		if (bNotify)
			notifyDataSetChanged();
	}

	public synchronized boolean hasIgnored()
	{
		boolean ret = false;
		for (CacheView i : mDatas)
			if (i.isIgnore())
			{
				ret = true;
				break;
			}
		
		return ret;
	}
	
	
	public synchronized List<CacheView> copyAll()
	{
		List<CacheView> items = new ArrayList<CacheView>();
		for (CacheView ce : mDatas)
			items.add(ce);
		
		return items;
	}
	
	/**
	 * Appends every non-ignored item to the caller's queue without emptying the queue first.
	 */
	public synchronized void getCleanItems(Queue<CacheView> data)
	{
		for (CacheView ce : mDatas)
			if (!ce.isIgnore())
				data.add(ce);
	}
	
	
	/**
	 * Add a cached app
	 * @param entry
	 * @param bNotify
	 */
	public synchronized void add(CacheView entry, boolean bNotify)
	{
		mlCacheSize += entry.getCacheSize();
		mDatas.add(entry);
		if (bNotify)
			notifyDataSetChanged();
	}
	
	public synchronized void remove(CacheView entry, long cleanedCache, boolean bNotify)
	{
		// The total drops by cleanedCache, not by the item's full size: for an item listed at 5 MB
		// with 4 MB freed, 4 MB is subtracted.
		mlCacheSize -= cleanedCache;
		mDatas.remove(entry);
		if (bNotify)
			notifyDataSetChanged();
	}
	
	public synchronized CacheView find(String id)
	{
		CacheView found = null;
		
		// A null id returns null without a search; otherwise the first item whose entry id equals
		// it is returned.
		if (id != null)
			for (CacheView ce : mDatas)
				if (id.equals(ce.entry.id))
				{
					found = ce;
					break;
				}
		
		return found;
	}
	
	@Override
	public synchronized void clear()
	{
		// Unlike add and remove, clear never notifies observers, so the caller has to call
		// notifyDataSetChanged when the list should redraw.
		mlCacheSize = 0;
		mDatas.clear();
	}
	
}
