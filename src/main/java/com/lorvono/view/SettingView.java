/*
 * Abstract base for setting rows: it reads name, brief, detail and the initial checked flag from
 * the SettingView styleable, at indexes 0 to 3, and then calls onInitView so the subclass can
 * inflate its layout. Getters and setters only hold values; subclasses extend the setters to
 * update their views.
 */
package com.lorvono.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvono.optimize_oem9.R;

public abstract class SettingView extends SpfView{
	String msName;
	String msBrief;
	String msDetail;
	boolean mbChecked;

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
		msName = arr.getString(0);
		msBrief = arr.getString(1);
		msDetail = arr.getString(2);
		mbChecked = arr.getBoolean(3, false);
		arr.recycle();
		// Runs inside the constructor, before subclass constructors and field initializers, so
		// onInitView may rely only on fields set above and on those of SpfView.
		initView();
	}

	private void initView() {
		onInitView();
	}
	
	protected abstract void onInitView();	

	public String getName() {
		return msName;
	}

	public void setName(String msName) {
		this.msName = msName;
	}

	public String getBrief() {
		return msBrief;
	}

	public void setBrief(String msBrief) {
		this.msBrief = msBrief;
	}

	public String getDetail() {
		return msDetail;
	}

	public void setDetail(String msDetail) {
		this.msDetail = msDetail;
	}
	
	public boolean isChecked() {
		return mbChecked;
	}

	public void setChecked(boolean checked) {
		this.mbChecked = checked;
	}
}
