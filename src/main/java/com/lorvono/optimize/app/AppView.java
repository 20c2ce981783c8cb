/*
 * Wraps one scanned app as a list row: it keeps the row's selection as an ignore flag that starts
 * true, so every row starts unchecked. It exposes code, data and cache size and install time to
 * the comparators, and it builds and rebinds its own row view. The constructor stores itself as
 * the entry's holder so update() can refresh an existing view. Checkbox changes invert into the
 * ignore flag and notify the listener that is set.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.content.Intent;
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
import com.lorvono.scan.NewAppScaner;

public class AppView implements CompoundButton.OnCheckedChangeListener, NewAppScaner.IViewHolder {
    private static final String TAG = AppView.class.getName();

    public static interface OnIgnoreChangeListener {
        void onIgnoreChecked(AppView v);
    }
    
    private CheckBox mCheck;
    private Context  mCtx;
    /**
     * The inverse of the checkbox: true means the app is left out of the batch action.
     */
    private boolean mbIgnore;
    private int mnUseTime;
    private OnIgnoreChangeListener   mOnIgnoreChangeListener;
    
    public boolean bFileted;
    protected long       mlUsageTime;
    protected int        mnLaunchCount;
    
    private View mView;

    public NewAppScaner.Entry entry;
    
    protected AppView(Context ctx, NewAppScaner.Entry e) {
        mCtx = ctx;
        entry = e;
        mbIgnore = true;
        entry.holder = this;
    }

    public String getLabel() {
        return entry.label;
    }

    public boolean isIgnore() {
        return mbIgnore;
    }

    public void setIgnore(boolean ignore) {
        mbIgnore = ignore;
    }
    
    /**
     * A null pkgStats reads as 0, so apps with no stats sort as the smallest by size.
     */
    public long getCodeSize() {
        return entry.pkgStats == null ? 0 : entry.pkgStats.codeSize;
    }
    
    public long getDataSize() {
        return entry.pkgStats == null ? 0 : entry.pkgStats.dataSize;
    }
    
    public long getCacheSize() {
        return entry.pkgStats == null ? 0 : entry.pkgStats.cacheSize;
    }
    
    public long getInstallTime() {
    	return entry.installTime;
    }

    public int getUseTime() {
        return mnUseTime;
    }

    public View getView(boolean anim, Context ctx, LayoutInflater inflater) {
        // A new view is inflated on every call, and mView points to the latest, so update()
        // refreshes only that one.
        mView = inflater.inflate(R.layout.listitem_sub_clean, null);
        
        updateView();
        
        cancelAnimation(anim);

        return mView;
    }

    private void cancelAnimation(boolean anim) {
        // With anim false the content container's layout animation is cleared, so the row appears
        // without it.
        if (!anim) {
            LinearLayout mControl = (LinearLayout) mView.findViewById(R.id.listitem_sub_ctn_content);
            mControl.setLayoutAnimation(null);
        }
    }

    public void updateView() {
        TextView    tvName  = (TextView)mView.findViewById(R.id.listitem_sub_name);
        TextView    tvDes   = (TextView)mView.findViewById(R.id.listitem_sub_des);
        ImageView   ivIcon  = (ImageView)mView.findViewById(R.id.listitem_sub_icon);
        mCheck = (CheckBox)mView.findViewById(R.id.listitem_sub_check);
        
        tvName.setText(entry.label);
        tvDes.setText(getBriefInfo());
        ivIcon.setImageDrawable(entry.icon);
        // On the first bind the listener is attached after setChecked, so setting the initial
        // state does not fire onCheckedChanged.
        mCheck.setChecked(!mbIgnore);
        mCheck.setOnCheckedChangeListener(this);
        
        // The tag lets the activity's item click get this object back from the row view.
        mView.setTag(this);
    }
    
    public void setOnIgnoreChangeListener(OnIgnoreChangeListener l) {
        mOnIgnoreChangeListener = l;
    }
    
    public Intent getAppDetailIntent() {
        return AppUtil.getAppDetailIntent(entry.id);
    }

    public Intent getUninstallIntent() {
        return AppUtil.getUninstallPackageIntent(entry.id);
    }

    protected String getBriefInfo() {
        // Only the code size is shown in the row description.
        return mCtx.getString(R.string.appmgr_detail
                , Formatter.formatFileSize(mCtx, getCodeSize())
                );
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked box means the app is selected, so ignore becomes false.
        mbIgnore = !isChecked;
        if (mOnIgnoreChangeListener != null) {
            mOnIgnoreChangeListener.onIgnoreChecked(this);
        }
        
    }

	@Override
	public void update() {
		// A row the list has not built yet has no view to refresh; getView binds it later.
		if (mView != null) {
			updateView();
		}
	}
}
