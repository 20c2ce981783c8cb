/*
 * Wraps one CacheScaner.Entry as a list item: it reports the app's code, data and cache sizes,
 * keeps a per-app ignore flag, and builds and refreshes the row view. CacheAdapter.getView calls
 * getView, which inflates a row, fills it through updateView and returns it; update later
 * refreshes that same row.
 */
package com.lorvono.optimize.cleanmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.CacheScaner;

public class CacheView implements CompoundButton.OnCheckedChangeListener, CacheScaner.IViewHolder
{
	private static final String TAG = CacheView.class.getName();
	private Context mCtx;
	/**
	 * Only the constructor sets this, to false, so rows hide the checkbox.
	 */
	private boolean bShowCheck;
	private View mView;
	public CacheScaner.Entry entry;
	private boolean mbIgnore;
	private OnIgnoreChangeListener mOnIgnoreChangeListener;
	private CheckBox mCheck;
	
	public interface OnIgnoreChangeListener
	{
		void onIgnoreChecked(CacheView cache);
	}
	
	public CacheView(Context ctx, CacheScaner.Entry e)
	{
		mCtx = ctx;
		entry = e;
		bShowCheck = false;
	}

	public String getId()
	{
		return entry.id;
	}

	public String getLabel()
	{
		return entry.label;
	}

	public boolean isIgnore()
	{
		return mbIgnore;
	}

	public void setIgnore(boolean ignore)
	{
		mbIgnore = ignore;
	}

	public long getCodeSize()
	{
		return entry.pkgStats == null ? 0 : entry.pkgStats.codeSize;
	}

	public long getDataSize()
	{
		return entry.pkgStats == null ? 0 : entry.pkgStats.dataSize;
	}

	public long getCacheSize()
	{
		long l = 0;
		if (entry.pkgStats != null)
		{
			// On API 11 and later, a non-zero external cache is added: cacheSize 2048 with
			// externalCacheSize 1024 gives 3072. Without stats the size is 0.
			l = Build.VERSION.SDK_INT >= 11 && entry.pkgStats.externalCacheSize != 0 ? 
					entry.pkgStats.cacheSize + entry.pkgStats.externalCacheSize : entry.pkgStats.cacheSize;
		}
		return l;
	}

	/**
	 * Short information of the app
	 * @return
	 */
	public String getBreifInfo()
	{
		return mCtx.getString(R.string.frag_cache_detail, Formatter.formatFileSize(mCtx, getCacheSize()));
	}

	/**
	 * Create a view for the list item to show the info
	 * 
	 * @param bAnim
	 * @param ctx
	 * @param inflater
	 * @return
	 */
	public View getView(boolean bAnim, Context ctx, LayoutInflater inflater)
	{
		// A new row is inflated on each call and kept in mView, so updateView and update act on
		// the row built last and need getView to have run first.
		mView = inflater.inflate(R.layout.listitem_sub_clean, null);
		updateView();
		viewAnim(bAnim);

		return mView;
	}

	private void viewAnim(boolean bAnim)
	{
		// Removing the layout animation makes the row appear without its entry animation.
		if (!bAnim)
			((LinearLayout) mView.findViewById(R.id.listitem_sub_ctn_content)).setLayoutAnimation(null);
	}
	
	public void updateView()
	{
		TextView tvName = (TextView) mView.findViewById(R.id.listitem_sub_name);
		TextView tvDes = (TextView) mView.findViewById(R.id.listitem_sub_des);
		ImageView ivIcon = (ImageView) mView.findViewById(R.id.listitem_sub_icon);
		mCheck = (CheckBox)mView.findViewById(R.id.listitem_sub_check);
		
		tvName.setText(entry.label);
		tvDes.setText(getBreifInfo());
		ivIcon.setImageDrawable(entry.icon);
		
		if (bShowCheck)
		{
			// The box shows the inverse of the ignore flag, and is set before the listener is
			// attached so filling the row does not report a change.
			mCheck.setChecked(!mbIgnore);
			mCheck.setOnCheckedChangeListener(this);
		}
		else
		{
			mCheck.setVisibility(View.GONE);
		}
		
		// add a tag to the view to find on list item click event
		mView.setTag(this);
	}
	
	public void setOnIgnoreChangeListener(OnIgnoreChangeListener l)
	{
		mOnIgnoreChangeListener = l;
	}

	public Intent getAppDetailIntent()
	{
		return AppUtil.getAppDetailIntent(entry.id);
	}

	public Intent getUninstallIntent()
	{
		return AppUtil.getUninstallPackageIntent(entry.id);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A checked box means the app will be cleaned, so the ignore flag is the opposite; the
		// listener, if one is set, is told afterward.
		mbIgnore = !isChecked;
		if (mOnIgnoreChangeListener != null)
			mOnIgnoreChangeListener.onIgnoreChecked(CacheView.this);
	}

	@Override
	public void update()
	{
		// Refreshes the existing row instead of inflating a new one.
		updateView();
	}
}
