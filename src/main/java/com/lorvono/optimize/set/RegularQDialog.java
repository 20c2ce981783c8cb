/*
 * Shows a single-choice list of cleaning-cycle options from a string array. The caller seeds the
 * selection with setCurrent. A tap stores the new index, notifies the handler with onExit(0) and
 * dismisses, so the handler reads the chosen position through getCurrent.
 */
package com.lorvono.optimize.set;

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

public class RegularQDialog extends CleanDialog
{
	/**
	 * Position in mNames of the selected row. It is not range-checked; SetActivity converts it
	 * through its parallel value array.
	 */
	private int mIndex;
	private String[] mNames;
	private ListView mMainList;
	MAdpater mApater;
	private EventHandler mEventHandler;
	
	public interface EventHandler
	{
		void onExit(int ret);
	}
	
	public RegularQDialog(Context context)
	{
		super(context, R.layout.dialog_set_regular_cycle);
		setMaxSize(300, 320);
	}
	
	public void setCurrent(int index)
	{
		mIndex = index;
	}
	
	public int getCurrent()
	{
		return mIndex;
	}
	
	public void setEventHandler(EventHandler handler)
	{
		mEventHandler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle(R.string.regular_clean_cycle_choose);
		super.onCreate(savedInstanceState);
		
		mMainList = (ListView) findViewById(R.id.regular_lv_main);
		
		Context ctx = getContext();
		
		mNames = ctx.getResources().getStringArray(R.array.regular_clean_cycle_name);
		
		mApater = new MAdpater();
		mMainList.setAdapter(mApater);
		
		mMainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{ 
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Set before onExit so the handler's getCurrent returns the tapped row; the redraw
                // moves the highlight.
                mIndex = position;
                mApater.notifyDataSetChanged();
                if(mEventHandler != null)
                {
                    mEventHandler.onExit(0);
                }
                 dismiss();
            }
		});
	}
	
	private class MAdpater extends BaseAdapter
	{
		LayoutInflater mInflater = getLayoutInflater();
		
		@Override
		public int getCount()
		{
			// The list length follows the names array; a caller's value array read at the same
			// position must be at least as long.
			return mNames.length;
		}

		@Override
		public Object getItem(int position)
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
			// Reuses the memory dialog's row layout and text view id. Each call inflates a new row
			// rather than recycling convertView, and setSelected highlights only the current
			// index.
			View view = mInflater.inflate(R.layout.listitem_memtomax_clean, null);
			
			TextView v = (TextView) view.findViewById(R.id.tv_memtomax_item);
			
			v.setText(mNames[position]);
			v.setGravity(Gravity.CENTER);
			v.setSelected(mIndex == position);
			return view;
		}
	}
}
