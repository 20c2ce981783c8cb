package com.lorvono.optimize.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

import java.util.ArrayList;

/**
 * Rows of the popup menu: an icon and a title each.
 */
public class MenuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ItemEntry> mData;

	public MenuAdapter(Context ctx, ArrayList<ItemEntry> data) {
		mInflater = LayoutInflater.from(ctx);
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_menu, parent, false);
		}
		ItemEntry item = mData.get(position);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.popup_menu_grid_item_image);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.popup_menu_grid_item_text);
		ivIcon.setImageResource(item.iconRes);
		tvTitle.setText(item.title);
		return convertView;
	}

	public static class ItemEntry {
		public String title;
		public int iconRes;

		public static ItemEntry getItem(Context ctx, int titleRes, int iconRes) {
			ItemEntry item = new ItemEntry();
			item.title = ctx.getString(titleRes);
			item.iconRes = iconRes;
			return item;
		}
	}
}
