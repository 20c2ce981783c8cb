package com.lorvono.cmm;

import android.app.Activity;
import android.view.View;

import com.lorvono.optimize.menu.MenuClickEvent;
import com.lorvono.optimize.menu.MenuPopupWindow;

public class BaseActivity extends Activity {

	private View mMenuParent;

	/**
	 * Only stores the anchor of the popup menu; the caller calls showMenu() from its own click
	 * handler.
	 */
	public void setMenuParent(View parent) {
		mMenuParent = parent;
	}

	public void showMenu() {
		showMenu(this, mMenuParent);
	}

	/**
	 * Shared with BaseFragmentActivity. Does nothing when no anchor was set.
	 */
	static void showMenu(Activity act, View parent) {
		if (parent == null)
			return;
		MenuPopupWindow menu = new MenuPopupWindow(act);
		menu.setMenuItemClickListener(new MenuClickEvent(act));
		menu.show(parent);
	}
}
