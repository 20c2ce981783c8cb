/*
 * Adds a settings store to ActionView: it reads the store name and key from the SpfView styleable
 * and opens a CSettings under that name in private mode, which subclasses read and write under
 * msKey.
 */
package com.lorvono.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvono.cmm.CSettings;
import com.lorvono.optimize_oem9.R;

public class SpfView extends ActionView{
	MSetting mSetting;
	String msSpf;
	String msKey;
	String msValue;
	
	public SpfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SpfView);
		msSpf = arr.getString(0);
		msKey = arr.getString(1);
		arr.recycle();
		initView();
	}

	public String getKey() {
		return msKey;
	}
	
	public CSettings getSettings() {
		return mSetting;
	}

	private void initView() {
		// Created in the constructor, so subclass constructors can already read and write
		// settings.
		mSetting = new MSetting(msSpf);
	}
	
	class MSetting extends CSettings {
		protected MSetting(String name) {
			super(SpfView.this.getContext(), name, Context.MODE_PRIVATE);
		}
	}
}
