/*
 * Shows an item row with a single-line or two-line layout, chosen from the ItemView fields, and
 * binds its child views inside onInitView. The superclass constructor calls onInitView, and this
 * constructor then calls updateView. updateView writes the stored name, brief, detail and icon
 * into whichever views exist. Each setter stores its value in ItemView and writes it to its view
 * only when that view is bound.
 */
package com.lorvono.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class DetailView extends ItemView
{
    /**
     * These fields are assigned during the superclass constructor, before this class's field
     * initializers run. Giving them an initializer would overwrite those bindings with null.
     */
    ImageView mivIcon;
    TextView mtvName;
    TextView mtvBrief;
    TextView mtvDetail;

    public DetailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateView();
    }

    @Override
    protected void onInitView()
    {
        if (msName == null) {
            return;
        }
        
        Context context = getContext();
        
        // The single layout binds only the name and the icon, so the brief and detail fields stay
        // null and their setters only store values. The layout is chosen once, so a brief set
        // later does not switch layouts.
        if (msBrief == null) {
            inflate(context, R.layout.view_cmm_detial_single, this);
            mtvName = (TextView) findViewById(R.id.cmm_view_name);
            mivIcon = (ImageView) findViewById(R.id.cmm_view_icon);
        } else {
            inflate(context, R.layout.view_cmm_detial_double, this);
            mtvName = (TextView) findViewById(R.id.cmm_view_name);
            mtvBrief = (TextView) findViewById(R.id.cmm_view_brief);
            mtvDetail = (TextView) findViewById(R.id.cmm_view_detail);
            mivIcon = (ImageView) findViewById(R.id.cmm_view_icon);
        }
    }
    
    public void updateView()
    {
        setName(msName);
        setBrief(msBrief);
        setDetail(msDetail);
        setIcon(mIcon);
    }
    
    @Override
    public void setName(String msName)
    {
        super.setName(msName);
        if (mtvName != null) {
            mtvName.setText(msName);
        }
    }

    @Override
    public void setBrief(String msBrief)
    {
        super.setBrief(msBrief);
        if (mtvBrief != null) {
            mtvBrief.setText(msBrief);
        }
    }

    @Override
    public void setDetail(String msDetail)
    {
        super.setDetail(msDetail);
        if (mtvDetail != null) {
            mtvDetail.setText(msDetail);
        }
    }

    @Override
    public void setIcon(Drawable draw) {
        super.setIcon(draw);
        if (mivIcon != null) {
            mivIcon.setImageDrawable(draw);
        }
    }

    @Override
    public void setIcon(int resId) {
        super.setIcon(resId);
        if (mivIcon != null) {
            mivIcon.setImageDrawable(getIcon());
        }
    }

}
