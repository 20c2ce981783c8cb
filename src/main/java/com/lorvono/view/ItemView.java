/*
 * Base for item rows that read a name, brief, detail, checked flag and icon from the SettingView
 * styleable and let a subclass build the views. The ActionView constructor first reads the action
 * attribute; then these values are read and onInitView is called. The subclass therefore builds
 * its views before its own constructor body runs. The getters and setters here only store and
 * return values.
 */
package com.lorvono.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lorvono.optimize_oem9.R;

abstract public class ItemView extends ActionView
{
    Drawable mIcon;
    String msName;
    String msBrief;
    String msDetail;
    boolean mbChecked;
    
    public ItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Indexes 0 to 4 are the name, brief, detail, checked flag (false when absent) and icon;
        // the strings and the icon are null when absent.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
        msName = arr.getString(0);
        msBrief = arr.getString(1);
        msDetail = arr.getString(2);
        mbChecked = arr.getBoolean(3, false);
        mIcon = arr.getDrawable(4);
        arr.recycle();
        
        initView();
    }

    private void initView()
    {
        onInitView();
    }
    
    /**
     * Runs during construction, so the subclass constructor body has not run yet. Subclass fields
     * without initializers that are set here keep their values.
     */
    abstract protected void onInitView();

    public String getName()
    {
        return msName;
    }
    
    public void setName(String msName)
    {
        this.msName = msName;
    }
    
    public String getBrief()
    {
        return msBrief;
    }
    
    public void setBrief(String msBrief)
    {
        this.msBrief = msBrief;
    }
    
    public String getDetail()
    {
        return msDetail;
    }
    
    public void setDetail(String msDetail)
    {
        this.msDetail = msDetail;
    }
    
    public boolean isChecked()
    {
        return mbChecked;
    }
    
    public void setChecked(boolean checked)
    {
        mbChecked = checked;
    }
    
    public Drawable getIcon()
    {
        return mIcon;
    }
    public void setIcon(Drawable draw)
    {
        mIcon = draw;
    }

    public void setIcon(int resId)
    {
        // Resolves the resource at call time through the view's context.
        mIcon = getContext().getResources().getDrawable(resId);
    }
}
