/*
 * Lists plain SSID strings for a dialog, one name per row, drawing the row at connectIndex in the
 * press colour and every other row in black. connectIndex starts at -1, which highlights nothing,
 * until the caller sets it.
 */
package com.lorvono.optimize.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

import java.util.List;

public class DialogWifiAdapter extends BaseAdapter{
	Context mctx;
	LayoutInflater mInflater;
	List<String> listScan;
	int connectIndex;
	
	public DialogWifiAdapter(Context mctx, List<String> listScan) {
		super();
		this.mctx = mctx;
		mInflater = LayoutInflater.from(mctx);
		this.listScan = listScan;
		this.connectIndex = -1;
	}
	
	public void setConnectIndex(int index){
		this.connectIndex = index;
	}

	@Override
	public int getCount() {
		return listScan == null ? 0 : listScan.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list this returns null; getCount reports 0 in that case, so a list view does
		// not ask for rows.
		return listScan == null ? listScan : listScan.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the text and colour set below are its only
		// per-row state.
		convertView = mInflater.inflate(R.layout.listitem_wifi, null);
		TextView tvWifi = (TextView)convertView.findViewById(R.id.listitem_wifi_tv_name);		
		String entry = (String)getItem(position);
		tvWifi.setText(entry);
		
		if(connectIndex != -1 && connectIndex < getCount() && connectIndex == position){
			tvWifi.setTextColor(mctx.getResources().getColor(R.color.press_color));
		}
		else{
			tvWifi.setTextColor(mctx.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}
