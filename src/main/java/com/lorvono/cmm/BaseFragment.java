/*
 * Base fragment that captures its host activity as a context in onCreate and offers no-op hooks
 * for clicks, activity start, the back key and view refresh that subclasses override.
 */
package com.lorvono.cmm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	
	protected Context mCtx;
	protected View mMainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = getActivity();
	}
	
	/**
	 * Subclasses must assign mMainView before calling this, or it throws NullPointerException.
	 */
	protected View findViewById(int id) {
		return mMainView.findViewById(id);
	}
	
	public boolean onClickEvent(View v) {
		return false;
	}
	
	public void onActivitStart() {
		;
	}
	
	public boolean onKeyBack() {
		return false;
	}
	
	public void updateView() {
	}
}
