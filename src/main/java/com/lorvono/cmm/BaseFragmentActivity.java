package com.lorvono.cmm;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * BaseActivity's popup menu on a support FragmentActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

	private View mMenuParent;

	public void setMenuParent(View parent) {
		mMenuParent = parent;
	}

	public void showMenu() {
		BaseActivity.showMenu(this, mMenuParent);
	}
}
