/*
 * Backs the conversation list with Entry rows and tracks how many of them are checked.
 * checkedCount moves with each checkbox change and is set outright by checkAll. updateCheckedCount
 * lowers it as deletes succeed, and isSelectAll and isNoSelect compare it with the list. Scanning
 * appends rows through addData, while refreshData swaps in a whole new list. Each checkbox change
 * is passed to the ItemCheckedListener so the screen can update its select-all icon.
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

import com.lorvono.optimize.sms.ConversationExecuter.Entry;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;
import com.lorvono.util.Res;

import java.util.ArrayList;
import java.util.List;

public class ConversationMgrAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	List<Entry> dataSource;
	LayoutInflater inflater;
	Context ctx;
	ItemCheckedListener itemCheckedListener;
	String nameOrNumber;
	int checkedCount;
	/**
	 * While true, getView strips the row layout's layout animation; a scroll sets it to false.
	 */
	boolean cancelAnimation = true;
	
	public ConversationMgrAdapter(Context ctx, String nameOrNumber){
		this.ctx = ctx;
		dataSource = new ArrayList<ConversationExecuter.Entry>();
		inflater = LayoutInflater.from(ctx);
		this.nameOrNumber = nameOrNumber;
	}
	
	public void refreshData(List<Entry> data){
		// Keeps the list passed in rather than copying it.
		dataSource = data;
		notifyDataSetChanged();
	}
	
	public boolean isRealEmpty(){
		return dataSource.size() == 0;
	}
	
	/**
	 * Called for each deleted entry. A deleted entry was checked, so the count drops by one.
	 */
	public synchronized void updateCheckedCount(Entry e){
		if (e.isChecked) {
			--checkedCount;
		} 
	}
   
    @Override
    public int getCount() {
	    return dataSource.size();
    }

    @Override
    public synchronized Object getItem(int i) {
	    return dataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
	    return i;
    }
    
    public void itemClick(int index){
    	dataSource.get(index).isChecked = !dataSource.get(index).isChecked;
    	this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View itemView = inflater.inflate(R.layout.listitem_conversation, null);
		TextView body = (TextView)itemView.findViewById(R.id.conversation_item_body);
		TextView date = (TextView)itemView.findViewById(R.id.conversation_item_date);
		CheckBox ckbSelect = (CheckBox)itemView.findViewById(R.id.conversation_item_checkbox);
		
		Entry data = (Entry) this.getItem(position);
		String title = null;
		if (data.sent_type == Entry.TYPE_SENT) {
			title = Res.getStr(ctx, R.string.sms_me);
		}else {
			title = nameOrNumber + ": ";
		}
		body.setText(title + data.body);
		date.setText(data.date);
		// The tag lets onCheckedChanged find the entry. setChecked runs before the listener is
		// attached, so restoring the state of a fresh row is not counted again.
		ckbSelect.setTag(data);
		ckbSelect.setChecked(data.isChecked);
		ckbSelect.setOnCheckedChangeListener(this);
		cancelAnimation(itemView);
	    return itemView;
    }
    
    public void cancelAnimation() {
    	cancelAnimation = true;
    }

	public void setCancelAnimation() {
		cancelAnimation = false;
	}

    private void cancelAnimation(View view) {
    	if (cancelAnimation) {
    		 LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.conversation_layout);
    		 linearLayout.setLayoutAnimation(null);
		}
    }
    
    public boolean isSelectAll() {
    	// An empty list with nothing checked counts as all selected, since 0 equals 0.
    	return checkedCount == dataSource.size();
    }
    
    public boolean isNoSelect() {
    	return checkedCount == 0;
    }
    
    public synchronized void addData(Executer.IEntry entry) {
    	dataSource.add((Entry) entry);
    	this.notifyDataSetChanged();
    }
  
    public List<Entry> getData() {
    	return dataSource;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	Entry  data = (Entry) buttonView.getTag();
    	if (isChecked) {
			++checkedCount;
		}else {
			--checkedCount;
		}
    	data.isChecked =  isChecked;
    	if (itemCheckedListener != null) {
    		itemCheckedListener.onItemChecked(isChecked);
		}
    }
    
    public void checkAll(boolean isChecked) {
    	if (isChecked) {
    		// Sets the count directly instead of through per-row changes. Redrawn rows get fresh
    		// checkboxes, and their restored state is not counted.
    		checkedCount = dataSource.size();
		}else {
			checkedCount = 0;
		}
		for (Entry e : dataSource) {
			e.isChecked = isChecked;
		}
	    this.notifyDataSetChanged();
    }
 
    public void setItemCheckedListener(ItemCheckedListener l) {
    	itemCheckedListener =l;
    }
    
    public interface ItemCheckedListener{
    	public void onItemChecked(boolean isChecked);
    }
}
