/*
 * Feeds an expandable list with two groups, installed and uninstalled APKs, each backed by its own
 * entry list. Groups join listGroups in the order their first entry arrives and leave it when
 * their list empties, so group position 0 can be either kind. addEntry and delEntry route by
 * ApkEntry.isInstalled and refresh the view, while getData hands out a combined copy. Checkbox
 * clicks update the entry's checked flag and notify an OnIgnoreChangedListener, and the header
 * callbacks drive IphoneTreeView's pinned group header.
 */
package com.lorvono.optimize.apk;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeViewAdapter extends BaseExpandableListAdapter implements
		IphoneTreeView.IphoneTreeHeaderAdapter, android.view.View.OnClickListener {
	
	OnIgnoreChangedListener mOnIgnoreChangedListener;
	
	/**
	 * Group keys; listGroups holds only these two field values, so lookups compare them by
	 * reference.
	 */
	final String group_state_installed = "group_state_installed";
	final String group_state_uninstalled = "group_state_uninstalled";

	Context ctx;
	LayoutInflater inflater;
	IphoneTreeView treeView;

	/**
	 * Status recorded from header clicks, keyed by group position.
	 */
	HashMap<Integer, Integer> groupStatusMap;  
	
	List<ApkEntry> listInstalledApk,listUnInstalledApk ;
	
	List<String> listGroups ;
	
	public TreeViewAdapter(Context ctx, IphoneTreeView mTreeView) {
		super();
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		treeView = mTreeView;
		groupStatusMap = new HashMap<Integer, Integer>();
		
		listInstalledApk = new ArrayList<ApkEntry>();
		listUnInstalledApk = new ArrayList<ApkEntry>();
		listGroups = new ArrayList<String>(); 
	}
	
	
	/**
	 * Installed entries come first, then uninstalled; changes to the returned list do not touch
	 * the adapter's lists.
	 */
	public List<ApkEntry> getData(){
		List<ApkEntry> temData = new ArrayList<ApkEntry>();
		
		temData.addAll(listInstalledApk);
		temData.addAll(listUnInstalledApk);
		
		return temData;
	}
	
	/**
	 * 增加一个条目
	 * @param entry
	 */
	public void addEntry(ApkEntry entry){
		if(entry.isInstalled){
			if(!listGroups.contains(group_state_installed)){
				listGroups.add(group_state_installed);
				// Expands the group just appended, which sits at the last position.
				treeView.expandGroup(listGroups.size()-1); 
			} 
			
			listInstalledApk.add(entry);
			
		}else{
			if(!listGroups.contains(group_state_uninstalled)){
				listGroups.add(group_state_uninstalled);
				treeView.expandGroup(listGroups.size()-1); 
			} 
			
			listUnInstalledApk.add(entry);
		}
		
		notifyDataSetChanged();
	} 
	 

	public void delEntry(ApkEntry entry){ 
		if(entry.isInstalled){ 
			// The list is chosen by the entry's current isInstalled flag, so callers must remove
			// an entry before changing that flag.
			listInstalledApk.remove(entry);
			// An emptied group is dropped so no header with a zero count remains.
			if(listInstalledApk.size() == 0){
				listGroups.remove(group_state_installed);
			}
		}else{
			listUnInstalledApk.remove(entry);
			if(listUnInstalledApk.size() == 0){
				listGroups.remove(group_state_uninstalled);
			}
		} 
		
		notifyDataSetChanged();
	}
	   
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getListByGroupPostion(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	
	public int getCount(){ 
		return listInstalledApk.size() + listUnInstalledApk.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns zero while no group exists instead of looking up a position in an empty list.
		if(getGroupCount() == 0){
			return 0;
		}else{ 
			return getListByGroupPostion(groupPosition).size();
		} 
	}
	
	/**
	 * 根据不同的目录位置，返回不同的集合值
	 * @param groupPosition
	 * @return
	 */
	private List<ApkEntry> getListByGroupPostion(int groupPosition){
		// Reference comparison works because listGroups stores only the constant fields; any other
		// key maps to the uninstalled list.
		return listGroups.get(groupPosition)==group_state_installed? listInstalledApk:listUnInstalledApk;
	} 

	@Override
	public Object getGroup(int groupPosition) {
		return listGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ApkEntry entry = (ApkEntry) getChild(groupPosition, childPosition);  
		
		if (convertView == null) {
			// Views are recycled, so every field below, including the checkbox tag, is reset on
			// each bind.
			convertView = inflater.inflate(R.layout.tree_list_item_view, null);
		}
 
		ImageView icon = (ImageView) convertView.findViewById(R.id.apk_icon);
		icon.setImageDrawable(entry.icon); 
		
		TextView name = (TextView) convertView.findViewById(R.id.apk_name);
		name.setText(entry.name);
		
		TextView version = (TextView) convertView.findViewById(R.id.apk_version);
		
		String strVersion = ctx.getString(R.string.apk_version) + entry.version;
		// An empty version replaces the version label with the corrupt-file text.
		if("".equals(entry.version)){
			strVersion = ctx.getString(R.string.apk_file_corrupt);
		}
		
		version.setText(strVersion);
		
		TextView size = (TextView) convertView.findViewById(R.id.apk_size);
		size.setText( Formatter.formatFileSize(ctx, entry.size) );   
		
		CheckBox select = (CheckBox) convertView.findViewById(R.id.apk_check);
		select.setChecked(entry.checked);
		// The tag ties the recycled checkbox to the current entry, which onClick reads back.
		select.setTag(entry);
		select.setOnClickListener(this); 
		
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_list_head_view, null);
		}
		
		TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
		groupName.setText(getGrougName(groupPosition));
		
		ImageView indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
		TextView onlineNum = (TextView) convertView.findViewById(R.id.online_count);
		onlineNum.setText(getChildrenCount(groupPosition)+"");
		if (isExpanded) {
			indicator.setImageResource(R.drawable.tree_indicator_expanded);
		} else {
			indicator.setImageResource(R.drawable.tree_indicator_unexpanded);
		}
		
		return convertView;
	}

	private String getGrougName(int groupPosition) {
		return listGroups.get(groupPosition)==group_state_installed? ctx.getString(R.string.apk_installed):ctx.getString(R.string.apk_uninstalled);
	} 

	@Override
	public int getTreeHeaderState(int groupPosition, int childPosition) {
		final int childCount = getChildrenCount(groupPosition);
		// The last child of a group lets the next group push the pinned header up, and a collapsed
		// group's own row (childPosition -1) hides it.
		if (childPosition == childCount - 1) {
			return TREE_HEADER_PUSHED_UP;
		} else if (childPosition == -1
				&& !treeView.isGroupExpanded(groupPosition)) {
			return TREE_HEADER_GONE;
		} else {
			return TREE_HEADER_VISIBLE;
		}
	}

	@Override
	public void configureTreeHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		
		((TextView) header.findViewById(R.id.group_name)).setText(getGrougName(groupPosition));
		((TextView) header.findViewById(R.id.online_count)).setText(getChildrenCount(groupPosition) + "");

	}

	@Override
	public void onHeadViewClick(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getHeadViewClickStatus(int groupPosition) {
		if (groupStatusMap.containsKey(groupPosition)) {
			return groupStatusMap.get(groupPosition);
		} else {
			// Groups never clicked report 1.
			return 1;
		}
	}

	@Override
	public void onClick(View v) {
		CheckBox check = (CheckBox)v;
		ApkEntry entry = (ApkEntry)check.getTag();
		// The click has already toggled the box, so isChecked gives the new state.
		entry.checked = check.isChecked(); 
		if(mOnIgnoreChangedListener != null){
			mOnIgnoreChangedListener.onIgnoreChanged(check.isChecked());
		}
	}
	
	public void setOnIgnoreChangedListener(OnIgnoreChangedListener l){ 
		mOnIgnoreChangedListener = l;
	}


	/**
	 * Sets every entry in both lists and redraws, but does not call the listener, so the caller
	 * updates its own count.
	 */
	public void setAllSelect(Boolean bChecked) { 
		for(ApkEntry entry : listInstalledApk){
			entry.checked = bChecked;
		}
		for(ApkEntry entry : listUnInstalledApk){
			entry.checked = bChecked;
		} 
		notifyDataSetChanged();
	} 
	
	public interface OnIgnoreChangedListener {
    	void onIgnoreChanged(boolean isChecked);
    }
}
