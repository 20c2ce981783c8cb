/*
 * Shows a checkable item row whose look follows the ItemView fields. The superclass constructor
 * calls onInitView, which inflates a single-line or two-line layout; setupView then binds the
 * child views and updateView copies the stored values into them. Each setter stores its value in
 * ItemView and writes it to its view when one is bound. A click toggles the checked state, shown
 * as the detail view's selected state, and then runs the configured action.
 */
package com.lorvono.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class CheckView extends ItemView implements View.OnClickListener
{
    ImageView mivIcon;
    TextView mtvName;
    TextView mtvBrief;
    TextView mtvDetail;
    
    public CheckView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView();
        updateView();
        // Replaces the listener ActionView installed, so clicks go through onClick here, which
        // still calls performAction.
        setOnClickListener(this);
    }

    @Override
    protected void onInitView()
    {
        // With no name nothing is inflated and every view field stays null, so the setters only
        // store values.
        if (msName == null) {
            return;
        }
        
        Context context = getContext();
        
        if (msBrief == null) {
            inflate(context, R.layout.view_cmm_check_single, this);
        } else {
            inflate(context, R.layout.view_cmm_check_double, this);
        }
    }

    protected void setupView()
    {
        mivIcon = (ImageView) findViewById(R.id.cmm_view_icon);
        mtvName = (TextView) findViewById(R.id.cmm_view_name);
        mtvBrief = (TextView) findViewById(R.id.cmm_view_brief);
        mtvDetail = (TextView) findViewById(R.id.cmm_view_detail);
    }
    
    public void updateView()
    {
        // setBrief runs first so that any layout swap it causes happens before the other values
        // are written to views.
        setBrief(msBrief);
        setName(msName);
        setDetail(msDetail);
        setIcon(mIcon);
        if (mtvDetail != null) {
            mtvDetail.setSelected(mbChecked);
        }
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
    public void setBrief(String brief)
    {
        super.setBrief(brief);
        
        // Gaining a brief while on the single layout swaps in the double layout. The nested
        // updateView sees mtvBrief bound, which relies on the double layout having cmm_view_brief,
        // so the rebuild runs once. Clearing the brief never switches back. With no name there is
        // no layout to swap, so the brief is only stored.
        if ((mtvBrief == null) && (msBrief != null) && (msName != null)) {        
            removeAllViews();
            onInitView();      
            setupView();        
            updateView();
            setOnClickListener(this);
        }
        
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

    /**
     * Unlike setChecked from ItemView, which only stores the flag, this also updates the detail
     * view's selected state.
     */
    public void setCheck(boolean bCheck) {
        super.setChecked(bCheck);
        if (mtvDetail != null) {
            mtvDetail.setSelected(bCheck);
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

    @Override
    public void onClick(View v)
    {
        // For example, a click on an unchecked row checks it and selects the detail view before
        // the action runs, so an action reading isChecked sees the new state.
        setCheck(!mbChecked);
        performAction();
    }
    
    
}
