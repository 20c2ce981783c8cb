/*
 * A settings row with an on/off state: it inflates a one-line or two-line layout, shows the name,
 * brief and detail text, and uses the detail view's selected state as the check mark. The state
 * starts from the layout attribute and is replaced by the stored boolean under msKey if one
 * exists. Each click flips the state, writes it back and runs performAction.
 */
package com.lorvono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class SettingCheckView extends SettingView implements View.OnClickListener{
	/**
	 * These fields must keep no initializers, because onInitView assigns them during the
	 * SettingView constructor and an initializer would run afterwards and clear them.
	 */
	TextView mtvName;
	TextView mtvBrief;
	TextView mtvDetail;
	
	public SettingCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after the super constructors have created mSetting and inflated the layout, so the
		// stored value can be read and shown.
		updateView();
		setOnClickListener(this);
	}

	@Override
	protected void onInitView() {
		// With no name nothing is inflated and every text view stays null, which is why the
		// setters below check for null.
		if (msName == null)
			return;
		Context context = getContext();
		if (msBrief == null) {
			inflate(context, R.layout.view_setting_onoff_single, this);
			mtvName = (TextView) findViewById(R.id.setting_view_name);
			mtvDetail = (TextView) findViewById(R.id.setting_view_detail);
		} else {
			inflate(context, R.layout.view_setting_onoff_double, this);
			mtvName = (TextView) findViewById(R.id.setting_view_name);
			mtvBrief = (TextView) findViewById(R.id.setting_view_brief);
			mtvDetail = (TextView) findViewById(R.id.setting_view_detail);
		}
	}

	public void updateView() {
		setName(msName);
		setBrief(msBrief);
		setDetail(msDetail);
		
		if (mSetting != null && msKey != null)
			mbChecked = mSetting.getBoolean(msKey, mbChecked);
		if (mtvDetail != null)
			mtvDetail.setSelected(mbChecked);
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

	public void setCheck(boolean bCheck) {
		super.setChecked(bCheck);
		if (mtvDetail != null)
			mtvDetail.setSelected(bCheck);
		// super.setChecked has just set mbChecked to bCheck, so the new value is what gets stored.
		if (mSetting != null && msKey != null)
			mSetting.set(msKey, mbChecked);
	}

	@Override
	public void onClick(View v) {
		setCheck(!mbChecked);
		performAction();
	}
}
