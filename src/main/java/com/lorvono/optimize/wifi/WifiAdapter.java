package com.lorvono.optimize.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

import java.util.List;

/**
 * Shows the saved networks by alias. It keeps the caller's list itself, not a copy, so the
 * activity's adds and removals show after notifyDataSetChanged.
 */
public class WifiAdapter extends BaseAdapter{
	Context mctx;
	LayoutInflater mInflater;
	List<WifiEntry> listWifi;
	
	public WifiAdapter(Context mctx, List<WifiEntry> listWifi) {
		super();
		this.mctx = mctx;
		mInflater = LayoutInflater.from(mctx);
		this.listWifi = listWifi;
	}

	@Override
	public int getCount() {
		return listWifi == null ? 0 : listWifi.size();
	}

	@Override
	public Object getItem(int position) {
		return listWifi == null ? null : listWifi.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listitem_wifi, parent, false);
		}
		TextView tvName = (TextView)convertView.findViewById(R.id.listitem_wifi_tv_name);
		WifiEntry entry = (WifiEntry)getItem(position);
		tvName.setText(entry.wifiAlias);
		return convertView;
	}
}
