/*
 * Backs a checkbox list of SMS conversation entries, shown under one of three sort types: all,
 * contacts or strangers. Instead of scanning the list, it keeps running counts of checked entries,
 * of checked entries without a contact name, and of entries without a contact name. getCount,
 * isSelectAll, isNoSelect and checkAll derive their answers from these counts. Sorting puts the
 * chosen group at the front, so a filtered view is the first getCount() entries of the same list.
 * removeItem only drops an entry, and the counts are adjusted separately through deletCheckCount
 * or deleteRemovedItemCount.
 */
package com.lorvono.optimize.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize.sms.SmsExecuter.Entry;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmsMgrAdapter extends BaseAdapter implements android.widget.CompoundButton.OnCheckedChangeListener{
	
	public interface ItemCheckedListener
	{
		void onItemChecked(boolean isChecked);
	}
	
	/**
	 * When true, getView clears each row layout's layout animation. setCancelAnimation turns this
	 * off and cancelAnimation() turns it back on.
	 */
	boolean cancelAnimation = true;
	ItemCheckedListener itemCheckedListener;
	/**
	 * Checked entries across the whole list, whatever the current sort type.
	 */
	int checkedCount;
	/**
	 * Checked entries whose hasContractName() is false, so checkedCount minus this gives the
	 * checked contacts.
	 */
	int checkedStrangerCount;
	/**
	 * Entries without a contact name. It is set from outside, lowered on removal, and splits the
	 * list size into the contacts and strangers groups.
	 */
	int strangerConverSationCount;
	int sortType ;
	Context ctx;
	
	LayoutInflater inflater;
	List<Entry> dataSource;
	
	public boolean isRealEmpty()
	{
		return (dataSource.size() == 0);
	}
	
	public SmsMgrAdapter(Context ctx) {
		this.ctx = ctx;
		dataSource = new ArrayList<Entry>();
		inflater = LayoutInflater.from(ctx);
		sortType = SortMenu.TYPE_ALL;
	}
	
	@Override
	public synchronized int getCount() {
		// With 10 entries and 3 strangers, all gives 10, contacts gives 7 and strangers gives 3.
		// Any type other than all or contacts is counted as strangers.
		return (sortType==SortMenu.TYPE_ALL)?dataSource.size():(sortType == SortMenu.TYPE_CONTRACT)?(dataSource.size()-strangerConverSationCount):strangerConverSationCount;
	}
	
	public void refreshData( List<Entry> data )
	{
		// The counts are left unchanged, so they describe the new list only if the caller resets
		// them.
		dataSource = data;
		notifyDataSetChanged();
	}
	
	/**
	 * Adjusts the counts for removing an entry that is taken to be checked. checkedCount always
	 * drops, and for an entry without a contact name both stranger counts drop as well.
	 */
	public synchronized void deletCheckCount( Entry e )
	{
			checkedCount--;
			if( !e.hasContractName() )
			{
				checkedStrangerCount--;
				strangerConverSationCount--;
			}
	}
	
	/**
	 * Adjusts the counts for removing any entry. The checked counts drop only if the entry was
	 * checked, while the stranger conversation count drops for every entry without a contact name.
	 */
	public synchronized void deleteRemovedItemCount( Entry e )
	{
		if( e.isChecked )
		{
			checkedCount--;
			
			if( !e.hasContractName() )
			{
				checkedStrangerCount--;
			}
		}
		
		if( !e.hasContractName() )
		{
			strangerConverSationCount--;
		}
	}
	
	public synchronized int getCount( int sortType )
	{
		return (sortType==SortMenu.TYPE_ALL)?dataSource.size():(sortType == SortMenu.TYPE_CONTRACT)?(dataSource.size()-strangerConverSationCount):strangerConverSationCount;
	}

	@Override
	public synchronized Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		view = inflater.inflate(R.layout.listitem_sms, null);
		TextView tvNumber = ((TextView)view.findViewById(R.id.sms_item_number));
		TextView tvDes = (TextView)view.findViewById(R.id.sms_item_des);
		CheckBox ckbSelect = ((CheckBox)view.findViewById(R.id.sms_item_checkbox));
		
		Entry data = (Entry) getItem(position);
		tvNumber.setText(data.getNumber()+ " ("+data.conversationCount+")");
		tvDes.setText(data.description);
		// The entry is stored as the checkbox tag so that onCheckedChanged can tell which entry
		// was toggled.
		ckbSelect.setTag(data);
		// The state is set before this adapter is attached as listener, so restoring it on the
		// freshly inflated checkbox is not counted as a user toggle.
		ckbSelect.setChecked(data.isChecked);
		ckbSelect.setOnCheckedChangeListener(this);
		cancelAnimation(view);
		return view;
	}
	
	public void cancelAnimation()
	{
		cancelAnimation = true;
	}
	
	public void setCancelAnimation()
	{
		cancelAnimation = false;
	}

	private void cancelAnimation(View view)
	{
		// Once setCancelAnimation has turned the flag off, rows keep their layout animation.
		if( !cancelAnimation )
			return ;
		LinearLayout mLayout= (LinearLayout) view.findViewById(R.id.sms_layout);
		mLayout.setLayoutAnimation(null);
	}
	
	/**
	 * Compares the checked count of the shown group with that group's size. For contacts, 5
	 * checked of which 2 are strangers gives 3, which is matched against the list size minus the
	 * strangers.
	 */
	public boolean isSelectAll()
	{
		boolean isAll = false;
		
		if( sortType == SortMenu.TYPE_ALL )
			isAll = checkedCount == getCount(sortType);
		else if( sortType == SortMenu.TYPE_CONTRACT )
			isAll = checkedCount-checkedStrangerCount == getCount(sortType);
		else
			isAll = checkedStrangerCount == getCount(sortType);
		
		return isAll;
	}
	
	public boolean isNoSelect()
	{
		boolean isNo = false;
		
		if( sortType == SortMenu.TYPE_ALL )
			isNo = checkedCount == 0;
		else if( sortType == SortMenu.TYPE_CONTRACT )
			isNo = checkedCount-checkedStrangerCount == 0;
		else
			isNo = checkedStrangerCount == 0;
		return isNo;
	}
	
	public synchronized void addData(Executer.IEntry entry) 
	{
		dataSource.add((Entry)entry);
		notifyDataSetChanged();
	}

	public List<Entry> getData() {
		return dataSource;
	}
	
	public void removeItem(int index)
	{
		dataSource.remove(index);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		Entry data = (Entry) buttonView.getTag();
		if(isChecked)
		{
			if( !data.hasContractName() )
				checkedStrangerCount++;
			checkedCount++;
		}
		else
		{
			if( !data.hasContractName() )
				checkedStrangerCount--;
			checkedCount--;
		}
		
		data.isChecked = isChecked;
		if( itemCheckedListener != null )
			itemCheckedListener.onItemChecked(isChecked);
	}
	
	/**
	 * Sets the counts by arithmetic for the shown group only, leaving the other group's checked
	 * count as it was. Take 3 strangers, 2 of them checked, and 4 checked overall: checking all
	 * under strangers makes checkedCount 4 + (3 - 2) = 5 and checkedStrangerCount 3.
	 */
	public void checkAll( boolean isChecked )
	{
		if( isChecked )
		{
			if( sortType == SortMenu.TYPE_ALL )
			{
				checkedCount = getCount(SortMenu.TYPE_ALL);
				checkedStrangerCount = getCount(SortMenu.TYPE_STRANGER);
			}
			else if(sortType==SortMenu.TYPE_CONTRACT)
			{
				checkedCount = checkedStrangerCount+getCount(SortMenu.TYPE_CONTRACT);
			}
			else
			{
				checkedCount += getCount(SortMenu.TYPE_STRANGER) - checkedStrangerCount;
				checkedStrangerCount = getCount(SortMenu.TYPE_STRANGER);
				
			}
		}
		else
		{
			if( sortType == SortMenu.TYPE_ALL )
			{
				checkedCount = 0;
				checkedStrangerCount = 0;
			}
			else if(sortType==SortMenu.TYPE_CONTRACT)
			{
				// Unchecking the contacts leaves only the checked strangers counted.
				checkedCount = checkedStrangerCount;
			}
			else
			{
				checkedCount -= checkedStrangerCount;
				checkedStrangerCount = 0;
			}
		}
		
		// Only the first getCount(sortType) entries are visible, so the loop stops at the last
		// visible index; with 7 contacts it marks indices 0 to 6, with none it marks nothing.
		int count = getCount(sortType)-1;
		
		for( int i = 0 ; i < dataSource.size() && i <= count ; i++ )
		{
			Entry e = dataSource.get(i);
			e.isChecked = isChecked;
			
			if( i==count )
				break;
		}
		
		notifyDataSetChanged();
	}

	public int getSortType() {
		return sortType;
	}

	public void setStrangerConversationCount(int strangerConverSationCount) {
		this.strangerConverSationCount = strangerConverSationCount;
	}
	
	public void sort( int sortType )
	{
		this.sortType = sortType;
		
		// Reorders the shared list in place. Under contacts or strangers that group moves to the
		// front, newest first within each group.
		Collections.sort(dataSource, Sorter.getComparator(sortType));
		
		notifyDataSetChanged();
	}

	
	public void setItemCheckedListener(ItemCheckedListener l )
	{
		itemCheckedListener = l;
	}


	
	
}
