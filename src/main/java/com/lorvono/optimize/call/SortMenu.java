/*
 * Shows a drop-down list for choosing the call filter. Its three items are in the same order as
 * the TYPE_ constants, so a list position equals a filter code. The current filter is preselected,
 * and the rows fade in while sliding down.
 */
package com.lorvono.optimize.call;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.MenuWindow;

public class SortMenu extends MenuWindow {
	/**
	 * These codes double as menu positions and as the adapter's sortType.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_CONTRACT = 1;
	public static final int TYPE_STRANGER = 2;
	public SortMenu(Context ctx) {
		super(ctx);
		// Makes the menu's background fully transparent.
		getBackground().setAlpha(0);
	}
	
	public void show(View anchor, int type) {
		Context ctx = getContext();
		String[] data = new String[] {
				ctx.getString(R.string.sms_menu_item1), 
				ctx.getString(R.string.sms_menu_item2),
				ctx.getString(R.string.sms_menu_item3)};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.listitem_sort_menu, data);
		setAdapter(adapter);
		mMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The filter code is used directly as the row position.
		mMenu.setItemChecked(type, true);
		
		super.showAsDropDown(anchor);
		// The animation is set after the menu is shown.
		addAnimation();
	}
	private void addAnimation() {
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f, 1.0f);    
		animation.setDuration(50);    
		set.addAnimation(animation);

		// slide down from above
		animation = new TranslateAnimation(
		Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		
		// Each row starts after half of the animation's duration relative to the row before it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);        
		mMenu.setLayoutAnimation(controller);  
	}
}
