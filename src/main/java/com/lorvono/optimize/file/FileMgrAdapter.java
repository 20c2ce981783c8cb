/*
 * List adapter that holds the scanned entries and binds each one to a row with thumbnail, name,
 * location, size and checkbox. The activity adds and removes entries and passes this same list on
 * for cleaning. A checkbox click writes straight into the entry's checked flag and then notifies
 * the registered listener, so the entries themselves carry the selection that cleaning reads.
 */
package com.lorvono.optimize.file;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

import java.util.ArrayList;
import java.util.List;

public class FileMgrAdapter extends BaseAdapter implements View.OnClickListener {
	LayoutInflater infalter;
	/**
	 * The same list object that getData returns; the activity hands it to FileMgr for cleaning.
	 */
	List<FileEntry> data;
	Context ctx;
	ThumbnailUtil thumbnail;
	OnIgnoreChangedListener mOnIgnoreChangedListener;

	public interface OnIgnoreChangedListener {
		public void onIgnoreChanged(boolean isChecked);
	}

	public FileMgrAdapter(Context cxt, ThumbnailUtil thumbnail) {
		ctx = cxt;
		infalter = LayoutInflater.from(cxt);
		data = new ArrayList<FileEntry>();
		this.thumbnail = thumbnail;
	}

	public void setOnIgnoreChangedListener(OnIgnoreChangedListener l) {
		mOnIgnoreChangedListener = l;
	}

	public List<FileEntry> getData() {
		return data;
	}

	public void addEntry(FileEntry entry) {
		data.add(entry);
		this.notifyDataSetChanged();
	}

	/**
	 * Removes by equals, which FileEntry does not override, so the entry must be the same instance
	 * that is held in this list.
	 */
	public void delEntry(FileEntry entry) {
		data.remove(entry);
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	/**
	 * Returns null when the list is empty, whatever the position.
	 */
	public Object getItem(int position) {
		return getCount() > 0 ? data.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FileEntry entry = (FileEntry) getItem(position);

		// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per row.
		if (convertView == null) {
			convertView = infalter.inflate(R.layout.listitem_big_file, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.updateView(entry);

		return convertView;
	}

	public final class ViewHolder {
		public final ImageView imgThumbnail;
		public final TextView name;
		public final TextView path;
		public final TextView size;
		public final CheckBox check;

		public ViewHolder(View v) {
			imgThumbnail = (ImageView) v.findViewById(R.id.big_file_icon);
			name = (TextView) v.findViewById(R.id.big_file_name);
			path = (TextView) v.findViewById(R.id.big_file_path);
			size = (TextView) v.findViewById(R.id.big_file_size);
			check = (CheckBox) v.findViewById(R.id.big_file_check);
		}
		
        public void updateView(FileEntry entry) {
            // ThumbnailUtil supplies the image for this path, and the activity redraws the rows
            // when it reports that thumbnails have loaded.
            imgThumbnail.setImageBitmap(thumbnail.get(entry.path));

            name.setText(entry.name);
            path.setText(ctx.getString(R.string.big_file_file_location)
                    + entry.path);
            size.setText(Formatter.formatFileSize(ctx, entry.size));

            // Listener, state and tag are reset on every bind, because a recycled row may have
            // shown another entry.
            check.setOnClickListener(FileMgrAdapter.this);
            check.setChecked(entry.checked);
            check.setTag(entry);			
		}
	}

	/**
	 * Reads the entry from the tag set in updateView, stores the new state, then tells the
	 * listener so the selected count stays in step.
	 */
	public void onClick(View v) {
		if (v.getId() ==  R.id.big_file_check) {
			CheckBox check = (CheckBox) v;
			FileEntry entry = (FileEntry) v.getTag();
			entry.checked = check.isChecked();
			if (mOnIgnoreChangedListener != null) {
				mOnIgnoreChangedListener.onIgnoreChanged(check.isChecked());
			}
		}
	}

	/**
	 * Sets every entry and redraws. The listener is not called, so the caller must adjust its own
	 * count.
	 */
	public void setAllSelect(Boolean bChecked) {
		for (FileEntry entry : data) {
			entry.checked = bChecked;
		}
		notifyDataSetChanged();
	}

}
