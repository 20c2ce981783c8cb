/*
 * List adapter over TaskView rows, where each row's entry carries an id, an ignore flag and a
 * memory figure. Rows enter through add and leave through remove. remove also adds to running
 * totals of removed rows and their memory, and clear resets those totals along with the list. Most
 * walks over the list are synchronized on the adapter, and copyClean returns a separate list of
 * the rows not ignored.
 */
package com.lorvono.optimize.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvono.optimize.task.TaskMgr.TaskView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskAdapter extends ArrayAdapter<TaskView>{

	/**
	 * Rows removed since the last clear(), counted by remove() and read directly by callers.
	 */
	public int nCleanedCount = 0;
	/**
	 * Sum of entry.memory over those removed rows.
	 */
	public long lCleanedMemory = 0;
	
	Context mCtx;
	LayoutInflater mInflater;
	List<TaskView> mDatas;
	boolean animation = false;
	
	private TaskView.OnIgnoreChangeListener mOnIgnoreChangeListener;
	
	public TaskAdapter(Context ctx)
	{
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
		mDatas = new ArrayList<TaskView>();
	}

	@Override
	public synchronized int getCount() 
	{
		return mDatas.size();
	}

	@Override
	public TaskView getItem(int location) 
	{
		return mDatas.get(location);
	}

	@Override
	public long getItemId(int location) 
	{
		// The id comes from the TaskView's hashCode, so it follows the object rather than its
		// position.
		return getItem(location).hashCode();
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TaskView view = getItem(position);
		// The current listener is attached on every bind, so a listener set later still reaches
		// rows already shown.
		view.setOnIgnoreChangeListener(mOnIgnoreChangeListener);
		
		// The recycled view is handed to the TaskView before create builds the row.
		view.mView = convertView;
		
		return view.create(animation, mCtx, mInflater);
	}
	
	public void setAnimation(boolean bSetAnimation)
	{
		animation = bSetAnimation;
	}
	
	public List<TaskView> getAll() 
	{
		return mDatas;
	}
	
	public void setOnIgnoreChangeListener( TaskView.OnIgnoreChangeListener ilistener )
	{
		mOnIgnoreChangeListener = ilistener;
	}
	
	public synchronized boolean hasCleanItem()
	{
		for (Iterator<TaskView> iterator = mDatas.iterator(); iterator.hasNext();) 
		{
			TaskView task = iterator.next();
			if( !task.mEntry.ignore )
				return true;
		}
		return false;
	}
	
	public synchronized void setAllIgnore( boolean bIgnore,boolean notifyChange )
	{
		for (Iterator<TaskView> iterator = mDatas.iterator(); iterator.hasNext();) 
		{
			TaskView task = iterator.next();
			task.mEntry.ignore = bIgnore;
		}
		
		if( notifyChange )
			notifyDataSetChanged();
	}
	
	public synchronized boolean hasIgnored()
	{
		for (Iterator<TaskView> iterator = mDatas.iterator(); iterator.hasNext();) 
		{
			TaskView task = iterator.next();
			if( task.mEntry.ignore )
				return true;
		}
		return false;
	}
	
	
	/**
	 * Compares package names ignoring case, whereas find needs an exact match.
	 */
	public boolean cantains(String packageName){
		for (TaskView task:mDatas) {
			if(task.mEntry.id.equalsIgnoreCase(packageName)){
				return true;
				}
		}
		return false;
	}

	/**
	 * Returns a new list holding the same TaskView objects, so callers can walk it while rows are
	 * being removed.
	 */
	public synchronized List<TaskView> copyAll()
	{
		List<TaskView> items = new ArrayList<TaskView>();
		for (TaskView entry : mDatas) 
			items.add(entry);
		return items;
	}
	
	public synchronized List<TaskView> copyClean()
	{
		List<TaskView> items = new ArrayList<TaskView>();
		for (TaskView task : mDatas) 
		{
			if( !task.mEntry.ignore )
				items.add(task);
		}
		return items;
	}
	
	public synchronized void add( TaskView entry,boolean bNotify )
	{
		mDatas.add(entry);
		if( bNotify )
			notifyDataSetChanged();
	}

	public synchronized void remove( TaskView entry,boolean bNotify )
	{
		// The cleaned totals grow by one row and its memory each time. Removing rows of 20 and 30
		// gives nCleanedCount 2 and lCleanedMemory 50.
		nCleanedCount ++;
		lCleanedMemory += entry.mEntry.memory;
		
		mDatas.remove(entry);
		if( bNotify )
			notifyDataSetChanged();
	}
	

	public synchronized TaskView find( String id )
	{
		if( id != null )
		{
			for (Iterator<TaskView> iterator = mDatas.iterator(); iterator.hasNext();) 
			{
				TaskView task = iterator.next();
				if( id.equals(task.mEntry.id))
					return task;
			}
		}
		
		return null;
	}

	@Override
	public synchronized void clear() 
	{
		nCleanedCount = 0;
		lCleanedMemory = 0;
		mDatas.clear();
	}
	



}
