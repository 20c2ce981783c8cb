/*
 * Backs the call list with one Entry per distinct number and a filter, sortType, that chooses all,
 * contacts or strangers. getCount gives the filter's size, while getItem indexes the whole list,
 * so each filter shows only the first getCount entries of the list as sorted by sort. Checked
 * totals are kept incrementally, both overall and for strangers, through checkbox callbacks,
 * checkAll and the delete callbacks. This lets select-all and select-none be tested without
 * walking the list. The per-number call tallies in mapCount are filled by CallMgr during a scan.
 */
package com.lorvono.optimize.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize.call.CallExecuter.Entry;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallMgrAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	Context ctx;
	List<Entry> dataSource;
	LayoutInflater inflater;
	int sortType;
	Map<String, Integer> mapCount;
	ItemCheckedListener itemCheckedListener;
	/**
	 * Running totals over the whole list, not only the current filter.
	 */
	int checkedCount;
	int checkedStrangerCount;
	/**
	 * Set at scan end by setStrangerCallCount and lowered for each deleted stranger.
	 */
	int strangerCallCount;
	/**
	 * While true, getView strips the row layout's layout animation; a scroll sets it false.
	 */
	boolean cancelAnimation = true;
	/**
	 * Example: 10 entries with 4 strangers give 10 for ALL, 6 for CONTRACT and 4 for STRANGER.
	 */
	public synchronized int getCount() {
		return (sortType == SortMenu.TYPE_ALL) ? dataSource.size() : 
					(sortType == SortMenu.TYPE_CONTRACT) ? (dataSource.size() - strangerCallCount) : strangerCallCount;
	}

	/**
	 * Only the list is replaced; the checked counters are left as they are.
	 */
	public void refreshData(List<Entry> data) {
		this.dataSource = data;
		this.notifyDataSetChanged();
	}
	/**
	 * Called once per deleted entry during a clean.
	 */
	public synchronized void updateStrangerCount(Entry e) {
		checkedCount -- ;
		if (!e.hasContractName()) {
			checkedStrangerCount--;
			strangerCallCount--;
		}
		
	}
	/**
	 * Same formula as getCount(), but for any filter, without changing sortType.
	 */
	public synchronized int getCount(int sortType) {
		return (sortType == SortMenu.TYPE_ALL) ? dataSource.size() : 
			(sortType == SortMenu.TYPE_CONTRACT) ? (dataSource.size() - strangerCallCount) : strangerCallCount;
	}

	@Override
	public synchronized Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public CallMgrAdapter(Context ctx) {
		this.ctx = ctx;
		this.dataSource = new ArrayList<CallExecuter.Entry>();
		this.inflater = LayoutInflater.from(ctx);
		this.sortType = SortMenu.TYPE_ALL;
		this.mapCount = new HashMap<String, Integer>();
	}
	
	public boolean isRealEmpty() {
		return dataSource.size() == 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.listitem_call, null);
		TextView tvName = (TextView) view.findViewById(R.id.call_item_number);
		TextView tvDate = (TextView) view.findViewById(R.id.call_item_date);
		CheckBox cbSelect = (CheckBox) view.findViewById(R.id.call_item_checkbox);
		
		Entry entry = (Entry) getItem(position);
		// Shows the name, or the number if there is no name, followed by that number's call tally,
		// e.g. "Name (3)".
		tvName.setText(entry.getDes() + " (" + mapCount.get(entry.number) + ")");
		tvDate.setText(getDate(entry.date));
		
		// The tag lets onCheckedChanged find the entry behind the checkbox.
		cbSelect.setTag(entry);
		// The state is restored before the listener is attached, so restoring it never changes the
		// counters.
		cbSelect.setChecked(entry.isChecked);
		cbSelect.setOnCheckedChangeListener(this);
		cancelAnimation(view);
		return view;
	}

	public void cancelAnimation() {
		cancelAnimation = true;
	}
	public void setCancelAnimation() {
		cancelAnimation = false;
	}
	
	
	private void cancelAnimation(View view) {
		if (cancelAnimation) {
			LinearLayout  mlinearLayout = (LinearLayout)view.findViewById(R.id.call_layout);
			mlinearLayout.setLayoutAnimation(null);
		}
	}

	private String getDate(long date) {
		Date d = new Date(date);
		// The date is formatted in medium style using Japanese locale rules.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
		return df.format(d);
	}

	public boolean isSelectAll() {
		if (sortType == SortMenu.TYPE_ALL) {
			return checkedCount == getCount(sortType);
		} else if (sortType == SortMenu.TYPE_CONTRACT) {
			// Checked contacts are the checked total minus the checked strangers.
			return (checkedCount - checkedStrangerCount) == getCount(sortType);
		} else {
			return checkedStrangerCount == getCount(sortType);
		}
	}

	public boolean isNoSelect() {
		if (sortType == SortMenu.TYPE_ALL) {
			return checkedCount == 0;
		} else if (sortType == SortMenu.TYPE_CONTRACT) {
			return (checkedCount - checkedStrangerCount) == 0;
		} else {
			return checkedStrangerCount == 0;
		}
	}
	
	public Map<String, Integer> getMapCount() {
		return mapCount;
	}
	
	public synchronized void addData(Executer.IEntry entry) {
		Entry e = (Entry) entry;
		dataSource.add(e);
		notifyDataSetChanged();
	}

	public List<Entry> getData() {
		return dataSource;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Entry entry = (Entry) buttonView.getTag();
		
		if (isChecked) {
			if (!entry.hasContractName()) {
				checkedStrangerCount ++;
			}
			checkedCount ++;
		} else {
			if (!entry.hasContractName()) {
				checkedStrangerCount --;
			}
			checkedCount --;
		}
		
		entry.isChecked = isChecked;
		
		if (itemCheckedListener != null) {
			itemCheckedListener.onItemChecked(isChecked);
		}
	}

	/**
	 * Counters are set arithmetically for the current filter and checks in other filters are kept.
	 * Example in the STRANGER filter, with 5 checked (2 of them strangers) and 4 strangers in all:
	 * checkedCount becomes 5+4-2=7 and checkedStrangerCount becomes 4.
	 */
	public void checkAll(boolean isChecked) {
		if (isChecked) {
			if (sortType == SortMenu.TYPE_ALL) {
				checkedCount = getCount(SortMenu.TYPE_ALL);
				checkedStrangerCount = getCount(SortMenu.TYPE_STRANGER);
			} else if (sortType == SortMenu.TYPE_CONTRACT) {
				checkedCount = checkedStrangerCount + getCount(SortMenu.TYPE_CONTRACT);
			} else {
				checkedCount = checkedCount + getCount(SortMenu.TYPE_STRANGER) - checkedStrangerCount;
				checkedStrangerCount = getCount(SortMenu.TYPE_STRANGER);
			}
		} else {
			if (sortType == SortMenu.TYPE_ALL) {
				checkedCount = 0;
				checkedStrangerCount = 0;
			} else if (sortType == SortMenu.TYPE_CONTRACT) {
				checkedCount = checkedStrangerCount;
			} else {
				checkedCount = checkedCount - checkedStrangerCount;
				checkedStrangerCount = 0;
			}
		}
		
		// Only positions 0 to count are flagged, the rows the current filter shows.
		int count = getCount(sortType) -1;
		
		for (int i = 0; i < dataSource.size() && i <= count; i++) {
			Entry entry = dataSource.get(i);
			entry.isChecked = isChecked;
			
			if (i == count) {
				break;
			}
		}
		
		notifyDataSetChanged();
	}
	
	public int getSortType() {
		return sortType;
	}

	public void setStrangerCallCount(int strangerCallCount) {
		this.strangerCallCount = strangerCallCount;
	}

	public void sort(int code) {
		this.sortType = code;
		// The comparator for the chosen filter comes from Sorter; the new order decides which
		// leading rows each filter shows.
		Collections.sort(dataSource, Sorter.getComparator(code));
		notifyDataSetChanged();
	}
	
	public interface ItemCheckedListener {
		public void onItemChecked(boolean isChecked);
	}

	public void setItemCheckedListener(ItemCheckedListener l) {
		this.itemCheckedListener = l;
	}
}
