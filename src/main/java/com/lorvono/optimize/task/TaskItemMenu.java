/*
 * Dialog that lists option names from a string array resource and reports which one was tapped.
 * onCreate fills the list when the dialog is created. A tap passes the row position to the
 * registered listener and then closes the dialog.
 */
package com.lorvono.optimize.task;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class TaskItemMenu extends CleanDialog
{
	
	public interface MenuItemClickListener
	{
		void onMenuItemClick(int index);
	}

	
	private MenuItemClickListener mclickListener;
	
	private ListView mMainList;
	private String[] mNames;
	MAdpater mApater;
	public TaskItemMenu(Context context) {
			super(context, R.layout.dialog_set_memtomax_clean);
			setMaxSize(300, 150);
	}
	
	
	public void setMenuItemClickListener( MenuItemClickListener clickListener )
	{
		mclickListener = clickListener;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
			super.onCreate(savedInstanceState);
			mMainList = (ListView) findViewById(R.id.lv_memtomax_main);
			Context ctx = getContext();
			// mNames has to be loaded before the adapter is attached, because getCount reads its
			// length.
			mNames = ctx.getResources().getStringArray(R.array.taskitem_menu_opt);
			mApater = new MAdpater();
			mMainList.setAdapter(mApater);
			mMainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					mApater.notifyDataSetChanged();
					// The listener is optional, and the dialog closes after every tap whether or
					// not one is set.
					if( mclickListener != null )
						mclickListener.onMenuItemClick(position);
					dismiss();
				}
			});
	}

/**
 * Inner adapter that reads the dialog's mNames array, so it works only after onCreate has loaded
 * that array.
 */
private class MAdpater extends BaseAdapter 
	{
		
		LayoutInflater mInflater;
	
		public MAdpater()
		{
			// Uses the dialog's own inflater.
			mInflater = getLayoutInflater();
		}
		
		public int getCount()
		{
			return mNames.length;
		}
	
		@Override
		public Object getItem( int position)
		{
			return mNames[position];
		}
	
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			// A fresh row is inflated for each position.
			View item = mInflater.inflate(R.layout.listitem_memtomax_clean, null);
			TextView name = (TextView) item.findViewById(R.id.tv_memtomax_item);
			
			name.setText(mNames[position]);
			// Centers each option's text in its row.
			name.setGravity(Gravity.CENTER);
	
			return item;
		}
	}

}
