/*
 * Drop-down popup with a transparent background that lists three sort choices, marks the current
 * one as checked, and fades and slides its rows in each time it is shown.
 */
package com.lorvono.optimize.sms;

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

public class SortMenu extends MenuWindow{
	
	/**
	 * Sort type codes read by SmsMgrAdapter, with the same values as the constants in Sorter.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_CONTRACT = 1;
	public static final int TYPE_STRANGER = 2;

	public SortMenu(Context context) 
	{
		super(context);
		// Alpha 0 makes the window background fully transparent.
		getBackground().setAlpha(0);
	}
	
	public void show( View anchor,int selectIndex )
	{
		String [] data = new String[]{ getContext().getString(R.string.sms_menu_item1), getContext().getString(R.string.sms_menu_item2),getContext().getString(R.string.sms_menu_item3) };
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getContext(), R.layout.listitem_sort_menu, data);
		setAdapter(mAdapter);
		mMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// In single-choice mode, checking this row position unchecks any other row.
		mMenu.setItemChecked(selectIndex, true);
		super.showAsDropDown(anchor);
		addAnimation();
	}
	private void addAnimation(){
 	
		AnimationSet set = new AnimationSet(true);
 		
 		Animation alphaAnimation = new AlphaAnimation(0, 1);
 		
 		alphaAnimation.setDuration(50);
 		set.addAnimation(alphaAnimation);
 		
 		// Each row starts one of its own heights above its place and slides down into it.
 		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
 		                                             Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
 		animation.setDuration(100);
 		set.addAnimation(animation);
 		
 		// The 0.5 delay staggers each row's start by half of the set's 100 ms duration, so rows
 		// enter one after another from the top.
 		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
 
 		mMenu.setLayoutAnimation(controller);
	}

}
