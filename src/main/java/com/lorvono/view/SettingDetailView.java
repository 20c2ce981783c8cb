/*
 * A settings row that only shows text: onInitView inflates a one-line layout with just the name,
 * or a two-line layout with name, brief and detail when a brief is set. updateView pushes the
 * stored strings into those views, and each setter stores its value in SettingView and updates the
 * matching view if it exists.
 */
package com.lorvono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class SettingDetailView extends SettingView{
	/**
	 * Left without initializers because onInitView sets them from inside the SettingView
	 * constructor, before this class's field initializers would run.
	 */
	TextView mtvName;
	TextView mtvBrief;
	TextView mtvDetail;

	public SettingDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateView();
	}
	
	@Override
	protected void onInitView() {
		if (msName==null)
			return;
		Context context = getContext();
		if (msBrief==null){
			View.inflate(context, R.layout.view_setting_detial_single, this);
			// Only the name view exists here, so brief and detail stay null and their setters only
			// store the string.
			mtvName = (TextView) findViewById(R.id.setting_view_name);
		}
		else{
			View.inflate(context, R.layout.view_setting_detial_double, this);
			mtvName = (TextView) findViewById(R.id.setting_view_name);
			mtvBrief = (TextView) findViewById(R.id.setting_view_brief);
			mtvDetail = (TextView) findViewById(R.id.setting_view_detail);
		}
		
	}

	public void updateView(){
		setName(msName);
		setBrief(msBrief);
		setDetail(msDetail);
	}

	@Override
	public void setName(String msName) {
		super.setName(msName);
		if (mtvName != null)
			mtvName.setText(msName);
	}

	@Override
	public void setBrief(String msBrief) {
		super.setBrief(msBrief);
		if (mtvBrief != null)
			mtvBrief.setText(msBrief);
	}

	@Override
	public void setDetail(String msDetail) {
		super.setDetail(msDetail);
		if (mtvDetail != null)
			mtvDetail.setText(msDetail);
	}

}
